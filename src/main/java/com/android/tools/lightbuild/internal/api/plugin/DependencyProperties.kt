package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/** A dependency scope of a target; exported dependencies reach the modules that use this one. */
@Serializable
data class DependencyProperties(
    val exported: Boolean = false,
)
