/*
 * Closed set of build targets that decides which Gradle metadata variant a module resolves
 * against.
 */
package org.melrator.core.dependencies.model

/**
 * The platform a module builds for; it picks the variant of a Gradle module metadata file.
 */
enum class TargetPlatform {
    JVM,
    /** Prefers `androidJvm` variants and falls back to `jvm` ones. */
    ANDROID
}
