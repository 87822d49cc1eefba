/*
 * Serializable description of a feature plugin, holding its identity, a version constraint, its
 * dependencies, source set types, capabilities and exporter name.
 */
package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Fields with defaults may be absent when decoding, and the two SerialName keys are read in
 * snake_case.
 */
@Serializable
data class FeatureMetadata(
    val id: String,
    val description: String,
    val version: String,
    val lumeVersion: VersionConstraint,
    val dependencies: List<PluginDependency> = listOf(),
    @SerialName("source_set_types")
    val sourceSetTypes: Map<String, List<SourceSetType>> = mapOf(),
    val capabilities: FeatureCapability,
    @SerialName("gradle_module_exporter")
    val gradleModuleExporter: String = "",
)
