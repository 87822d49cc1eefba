/*
 * Read-only target SDK settings: an optional release configuration or a preview string.
 */
package org.melrator.android

interface TargetSdkConfiguration {
    val release: ReleaseConfiguration?
    val preview: String?
}
