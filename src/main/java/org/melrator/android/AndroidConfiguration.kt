/*
 * Declares the Android build settings, with SDK levels typed Any and packaging profiles keyed by
 * name.
 */
package org.melrator.android

interface AndroidConfiguration {
    val compileSdk: Any
    val minSdk: Any
    val targetSdk: Any
    val namespace: String
    val applicationId: String
    val versionCode: Int
    val versionName: String
    val packaging: Map<String, PackagingConfiguration>
}
