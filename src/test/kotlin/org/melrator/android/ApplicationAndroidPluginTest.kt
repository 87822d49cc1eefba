/*
 * Checks what applying an Android application module registers, by building a project from inline
 * YAML in a temporary folder. It then queries the project's target manager and task container.
 * Every packaging entry gets a build target. Each build type gets a task that forwards to a Gradle
 * path through the gradlew file under the project's .lightbuild folder, and unit tests get their
 * own test target.
 */
package org.melrator.android

import com.android.tools.lightbuild.private_.api.plugin.GradleDelegatingTask
import com.android.tools.lightbuild.private_.api.plugin.GradleDelegatingTestTask
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.melrator.core.model.applyModule

class ApplicationAndroidPluginTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `android application registers its targets and a delegating task per build type`() {
        val project = applyModule(dir, "app", """
            platform: android
            type: application
            android:
              namespace: org.t.app
              packaging:
                debug: {}
                release: {}
        """)
        val targets = project.targetManager
        val debugApk = targets.getTargets("//app:main:apk:debug", "build").single()
        assertEquals(":app:assembleMainApkDebug", debugApk.taskName)
        assertEquals(listOf("build/outputs/apk/debug/app-debug.apk"), debugApk.outputs)
        // Looking up //app or //app:main:apk must return the very same target as the full debug
        // APK path.
        assertEquals(debugApk, targets.getTargets("//app", "build").single())
        assertEquals(debugApk, targets.getTargets("//app:main:apk", "build").single())
        // The bundle target's task name is a full path, and only the part after its last colon
        // names a task of this project; that task forwards to the release bundle Gradle task.
        assertEquals(":app:bundleRelease", targets.getTargets("//app:main:bundle", "build").single().let {
            (project.tasks.findByName(it.taskName.substringAfterLast(':')) as GradleDelegatingTask).gradleTaskPath
        })

        val buildDebug = project.tasks.findByName("buildDebug") as GradleDelegatingTask
        assertEquals(":app:assembleDebug", buildDebug.gradleTaskPath)
        assertEquals(File(dir, ".lightbuild/gradle/gradlew"), buildDebug.gradlewFile)
        // The forwarding task waits on :exportToGradle, so Gradle runs only after the project has
        // been exported.
        assertEquals(setOf(":exportToGradle"), buildDebug.dependsOn)
        // The fallback order follows the order of the packaging entries in the module file.
        assertEquals(listOf("debug", "release"), project.buildTypeFallbacks.toList())

        val unitTests = targets.getTargets("//app:test", "test").single()
        assertEquals(listOf("build/outputs/test-results/test"), unitTests.outputs)
        assertTrue(project.tasks.findByName("test") is GradleDelegatingTestTask)
    }
}
