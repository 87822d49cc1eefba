package org.melrator.core.dependencies.model

/**
 * What a module resolves for.
 *
 * @property platform Selects Gradle metadata variants.
 * @property jvmTarget Variants that need a newer JVM (`org.gradle.jvm.version`) are passed over.
 * @property configurations The module's Android packaging configurations.
 * @property kotlin The project's Kotlin version.
 */
data class ResolutionContext(
    val platform: TargetPlatform,
    val jvmTarget: Int,
    val configurations: List<String> = emptyList(),
    val kotlin: String? = null
)
