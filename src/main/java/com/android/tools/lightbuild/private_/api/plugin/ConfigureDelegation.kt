/*
 * Points a GradleDelegatingTask at a Gradle wrapper under the root project's .lightbuild/gradle
 * directory, or at a custom wrapper path, and sets the fully qualified Gradle task to run there.
 */
package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.util.LumePaths
import java.io.File

fun GradleDelegatingTask.configureDelegation(
    project: Project,
    targetGradleTask: String,
    customGradlePath: String? = null
) {
    val isWindows = System.getProperty("os.name").lowercase().contains("windows")
    val gradlewName = if (isWindows) "gradlew.bat" else "gradlew"

    // Walks the parent chain up to the project with no parent; the default wrapper and the working
    // directory sit under its directory.
    val rootProject = run {
        var root: Project = project
        while (root.parent != null) {
            root = root.parent!!
        }
        root
    }
    val rootDir = rootProject.projectDir

    gradlewFile = if (customGradlePath != null) {
        val customFile = File(customGradlePath)
        // Relative custom paths resolve against this project's directory, not the root's.
        if (customFile.isAbsolute) customFile else File(project.projectDir, customGradlePath)
    } else {
        File(rootDir, ".lightbuild/gradle/$gradlewName")
    }

    workingDir = File(rootDir, ".lightbuild/gradle")

    // Paths starting with ':' pass through unchanged; otherwise the project path is prefixed, so
    // ':app' with 'assemble' gives ':app:assemble', while the root ':' gives plain 'assemble'.
    gradleTaskPath = if (targetGradleTask.startsWith(":")) {
        targetGradleTask
    } else {
        val gradlePath = LumePaths.toGradlePath(project)
        if (gradlePath == ":") targetGradleTask else "$gradlePath:$targetGradleTask"
    }

    gradleArgs = "--console=plain"

    dependsOn.add(":exportToGradle")
}
