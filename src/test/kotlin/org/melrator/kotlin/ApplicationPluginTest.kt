/*
 * Applies a jvm application module through applyModule and checks the targets, Gradle-delegating
 * tasks and kotlin extension it registers. It also checks that an extra plugin manifest for jvm
 * that lists no types does not replace the built-in application plugin.
 */
package org.melrator.kotlin

import com.android.tools.lightbuild.private_.api.plugin.GradleDelegatingTask
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.melrator.core.model.applyModule

class ApplicationPluginTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `jvm application registers run beside the library targets`() {
        // The kotlin version in the module config is expected to reach the kotlin extension,
        // checked last.
        val project = applyModule(dir, "app", "platform: jvm\ntype: application\nkotlin:\n  version: 2.2.0\n")

        // Targets are looked up by module path and target name; run must delegate to the Gradle
        // task :app:run.
        val run = project.targetManager.getTargets("//app", "run").single()
        assertEquals("run application", run.description)
        assertEquals(":app:run", (project.tasks.findByName(run.taskName) as GradleDelegatingTask).gradleTaskPath)
        // The build output jar is named after the module.
        assertEquals(listOf("build/libs/app.jar"), project.targetManager.getTargets("//app", "build").single().outputs)
        // The test target lives under the //app:test path and runs the gradleTest task.
        assertEquals("gradleTest", project.targetManager.getTargets("//app:test", "test").single().taskName)
        val fixtures = project.targetManager.getTargets("//app:testFixtures", "build").single()
        assertEquals(":app:compileTestFixturesKotlin", (project.tasks.findByName(fixtures.taskName) as GradleDelegatingTask).gradleTaskPath)
        assertEquals("2.2.0", (project.extensions.findByName("kotlin") as DefaultKotlinExtension).version)
    }

    @Test
    fun `a manifest for the platform that declares no types is passed over`() {
        // This manifest names the jvm platform but declares no types, so it offers nothing for
        // type application.
        File(dir, "extra/META-INF/lightbuild/plugin.yaml").apply { parentFile.mkdirs() }.writeText(
            "plugin:\n  id: org.example.untyped\n  version: 1.0.0\n  lumeVersion:\n    min: \"1.0\"\n  capabilities:\n    platform: jvm\n"
        )

        // The extra folder is passed as a plugin folder, so its manifest is seen during
        // resolution.
        val project = applyModule(dir, "app", "platform: jvm\ntype: application\n", pluginDirs = listOf(File(dir, "extra")))

        // run still comes from the built-in application plugin, so the untyped manifest was passed
        // over.
        assertEquals("gradleRun", project.targetManager.getTargets("//app", "run").single().taskName)
    }
}
