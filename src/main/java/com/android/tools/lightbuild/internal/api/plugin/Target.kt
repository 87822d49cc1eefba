package com.android.tools.lightbuild.internal.api.plugin

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Target/Job. Represents a collection of collections like source files and dependencies
 */
@Serializable
data class Target(
  @SerialName("source_sets")
  val sourceSets: Map<String, SourceSet> = emptyMap(),
  val dependencies: Map<String, DependencyProperties?> = emptyMap(),
  val intermediates: Map<String, Intermediate> = emptyMap(),
  val outputs: Map<String, Output> = emptyMap(),
  val packaging: Map<String, PackagingProfile> = emptyMap(),
  val cardinality: String? = null,
  val isTest: Boolean = false,
  val description: String? = null,
  val outputLocation: String = "build/outputs/\$output/\$packaging/\$moduleName-\$packaging.\$extensionName"
)
