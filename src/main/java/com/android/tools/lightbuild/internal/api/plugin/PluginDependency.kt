package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/** Another plugin this plugin needs. */
@Serializable
data class PluginDependency(
    val id: String,
    val version: VersionConstraint? = null,
)
