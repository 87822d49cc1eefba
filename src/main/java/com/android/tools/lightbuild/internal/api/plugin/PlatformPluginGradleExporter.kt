/*
 * The host loads implementations by class name and creates them through a no-argument constructor
 * before calling export.
 */
package com.android.tools.lightbuild.internal.api.plugin

import com.android.tools.lightbuild.internal.api.Project
import java.io.File

/**
 * Writes a module's Gradle build file; a platform manifest names its implementation in
 * `gradle_module_exporter`.
 */
interface PlatformPluginGradleExporter {
    fun export(project: Project, file: File)
}
