/*
 * Mutable release SDK level; apiLevel starts at 0 and the optional parts start null.
 */
package org.melrator.android

class ReleaseConfig : ReleaseConfiguration {
    override var apiLevel: Int = 0
    override var minorApiLevel: Int? = null
    override var sdkExtension: Int? = null
}
