package com.android.tools.lightbuild.internal.api

import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.Plugin
import com.android.tools.lightbuild.internal.api.plugin.PluginMetadata

/** A platform plugin instance applied to a project, with the capability it was created for. */
data class AppliedPlatformPlugin(
    val plugin: Plugin,
    val capability: CapabilityType,
    val metadata: PluginMetadata,
)
