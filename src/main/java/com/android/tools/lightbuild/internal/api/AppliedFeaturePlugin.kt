package com.android.tools.lightbuild.internal.api

import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.FeatureMetadata
import com.android.tools.lightbuild.internal.api.plugin.Plugin

/** A feature plugin instance applied to a project, with the capability it was created for. */
data class AppliedFeaturePlugin(
    val plugin: Plugin,
    val capability: CapabilityType,
    val metadata: FeatureMetadata,
)
