/*
 * Serializable record holding an implementation class name and optional feature sources.
 */
package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.Serializable

/**
 * Because sources has a default, input may omit it and it decodes as null.
 */
@Serializable
data class FeatureCapabilityType(
  val implementationClass: String,
  val sources: FeatureSources? = null,
)
