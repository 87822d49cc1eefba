/*
 * Read-only minimum SDK settings: an optional release configuration or a preview string.
 */
package org.melrator.android

interface MinSdkConfiguration {
    val release: ReleaseConfiguration?
    val preview: String?
}
