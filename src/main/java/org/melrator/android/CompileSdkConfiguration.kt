/*
 * Read-only compile SDK settings: release, preview, canary and beta, each of which may be null.
 */
package org.melrator.android

interface CompileSdkConfiguration {
    val release: ReleaseConfiguration?
    val preview: String?
    val canary: String?
    val beta: BetaConfiguration?
}
