package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/** One output of a target; [outputLocation], when set, overrides the target's template. */
@Serializable
data class Output(
    val extensionName: String? = null,
    val description: String? = null,
    val outputLocation: String? = null,
)
