/*
 * The extension copies the project's values once at construction, so later assignments change only
 * the extension, never the project.
 */
package org.melrator.kotlin

import com.android.tools.lightbuild.internal.api.Project

/**
 * The `kotlin` extension of a JVM module: the Kotlin version and JVM target it builds with, taken
 * from the project's configuration.
 */
open class DefaultKotlinExtension(project: Project) {
    var version: String = project.kotlinVersion
    var jvmTarget: Int = project.jvmTarget
}
