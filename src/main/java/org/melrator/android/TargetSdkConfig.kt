/*
 * Mutable target SDK settings; release and preview both start null.
 */
package org.melrator.android

class TargetSdkConfig : TargetSdkConfiguration {
    override var release: ReleaseConfig? = null
    override var preview: String? = null
}
