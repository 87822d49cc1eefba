/*
 * Serializable record of a capability's implementation class name and its targets keyed by name.
 */
package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/**
 * When input omits targets, deserialization falls back to the empty-map default.
 */
@Serializable
data class CapabilityType(
  val implementationClass: String,
  val targets: Map<String, Target> = mapOf(),
)
