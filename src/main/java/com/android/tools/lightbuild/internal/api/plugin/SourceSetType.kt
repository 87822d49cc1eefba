package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/** One kind of source folder, e.g. `kotlin` or `res`. */
@Serializable
data class SourceSetType(
    val name: String,
    val description: String,
)
