/*
 * Carries a project's sync result as one serializable record, where modules and dependency info
 * are required and every other field falls back to an empty list or null.
 */
package org.melrator.ide.api.model.schema

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The projectLevelKotlinInfo property is stored under the serial name kotlinInfo.
 */
@Serializable
data class SyncInfo(
    val modules: List<ModuleInfo>,
    val dependencyInfo: List<DependencyInfo>,
    val libraries: List<LibraryInfo> = emptyList(),
    val androidLibraries: List<AndroidLibraryInfo> = emptyList(),
    val jdkInfo: JdkInfo? = null,
    val sdkInfo: SdkInfo? = null,
    @SerialName("kotlinInfo")
    val projectLevelKotlinInfo: KotlinInfo? = null,
    val buildInfo: BuildInfo? = null,
    val lightbuildInfo: LightbuildInfo? = null
)
