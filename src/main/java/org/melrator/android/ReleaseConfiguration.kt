/*
 * Read-only release SDK level: a required API level, with an optional minor level and SDK
 * extension.
 */
package org.melrator.android

interface ReleaseConfiguration {
    val apiLevel: Int
    val minorApiLevel: Int?
    val sdkExtension: Int?
}
