/*
 * Two well-known repositories are declared by name, any other one by URL.
 */
package com.android.tools.lightbuild.internal.api.artifacts

/** Collects the repositories a build declares. */
interface RepositoryHandler {
    fun mavenCentral()
    fun google()
    fun maven(url: String)
}
