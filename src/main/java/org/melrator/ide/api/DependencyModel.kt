/*
 * Read-only description of a single dependency, following it from requested version through
 * download and caching to extraction.
 */
package org.melrator.ide.api

import org.melrator.ide.api.model.schema.DependencyInfo

interface DependencyModel {

    val id: String

    val requestedVersion: String?

    val resolvedVersion: String?

    val url: String?

    val sha256: String?

    val cachePath: String?

    val absoluteCachePath: String?

    val extracted: String?

    val extractedAbsolutePath: String?

    val scope: DependencyInfo.Scope

    val exported: Boolean
}
