package org.melrator.android

/**
 * Beta configuration with pre-release information.
 */
interface BetaConfiguration {
    /**
     * apiLevel is always present; the minor level and beta number may be absent.
     */
    val apiLevel: Int
    val minorApiLevel: Int?
    val betaVersion: Int?
}
