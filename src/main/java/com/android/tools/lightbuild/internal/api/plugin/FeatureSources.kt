package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/** Sources a feature plugin adds, under its own source set type, to platform source sets. */
@Serializable
data class FeatureSources(
    val sourceSetName: String,
    val addToPlatformSourceSet: List<String> = emptyList(),
)
