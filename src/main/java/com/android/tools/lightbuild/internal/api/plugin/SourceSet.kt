package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/** A source set of a target; [type] names an entry of the plugin's `source_set_types`. */
@Serializable
data class SourceSet(
    val type: String? = null,
)
