package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/**
 * The content of one `META-INF/lightbuild/plugin.yaml`: a platform plugin, a feature plugin, or
 * both.
 */
@Serializable
data class PluginManifest(
    val plugin: PluginMetadata? = null,
    val feature: FeatureMetadata? = null,
)
