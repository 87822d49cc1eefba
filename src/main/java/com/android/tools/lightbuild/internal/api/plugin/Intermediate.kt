package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/** Files a target makes on the way to its outputs; locations are path templates. */
@Serializable
data class Intermediate(
    val locations: List<String> = emptyList(),
)
