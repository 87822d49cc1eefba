package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/**
 * The platform a plugin serves and, per module type, the class that implements it. A plugin that
 * lists no types serves every type of its platform.
 */
@Serializable
data class PluginCapabilities(
    val platform: String,
    val types: List<Map<String, CapabilityType>> = emptyList(),
)
