/*
 * Secondary sort key for resolved libraries: their artifact type string.
 */
package org.melrator.cli.api

import org.melrator.core.dependencies.model.ResolvedLibrary

object ResultLockType : (ResolvedLibrary) -> String {
    override fun invoke(library: ResolvedLibrary) : String = library.type
}
