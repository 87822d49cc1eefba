package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/**
 * A packaging (build type) of a target. Implicit packagings get tasks and targets of their own;
 * the default one also answers for the module's bare path with its [defaultOutput].
 */
@Serializable
data class PackagingProfile(
    val isImplicit: Boolean = false,
    val isDefault: Boolean = false,
    val defaultOutput: String? = null,
)
