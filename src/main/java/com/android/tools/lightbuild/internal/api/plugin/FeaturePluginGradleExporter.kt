package com.android.tools.lightbuild.internal.api.plugin

import com.android.tools.lightbuild.internal.api.Project

/**
 * Interface that plugins may implement to add module-specific configuration to
 * generated Gradle module(s).
 */
interface FeaturePluginGradleExporter {
  /** Adds plugins definitions to Gradle’s build.gradle file */
  fun maybeAddGradlePlugins(project: Project, sb: StringBuilder)

  /** Adds module-specific definitions to Gradle’s build.gradle file */
  fun maybeAddGradleExtension(project: Project, sb: StringBuilder)
}
