/*
 * Mutable minimum SDK settings; release and preview both start null.
 */
package org.melrator.android

class MinSdkConfig : MinSdkConfiguration {
    override var release: ReleaseConfig? = null
    override var preview: String? = null
}
