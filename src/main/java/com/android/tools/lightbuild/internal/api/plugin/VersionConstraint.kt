package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/** The Lightbuild versions a plugin works with; an absent bound is open. */
@Serializable
data class VersionConstraint(
    val min: String? = null,
    val max: String? = null,
)
