/*
 * Holds a plugin's identity, version constraint, dependencies, source set types and capabilities
 * as a serializable record.
 */
package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only id, version, lumeVersion and capabilities must be present when decoding; every other field
 * falls back to its default.
 */
@Serializable
data class PluginMetadata(
    val id: String,
    val description: String? = null,
    val version: String,
    val lumeVersion: VersionConstraint,
    val dependencies: List<PluginDependency> = emptyList(),
    @SerialName("source_set_types")
    val sourceSetTypes: Map<String, List<SourceSetType>> = emptyMap(),
    val capabilities: PluginCapabilities,
    @SerialName("gradle_module_exporter")
    val gradleModuleExporter: String = "",
)
