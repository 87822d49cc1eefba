package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/** Extra functionality of a plugin that is not part of tasks. */
@Serializable
data class FeatureCapability(
  val types: Map<String, FeatureCapabilityType>,
)
