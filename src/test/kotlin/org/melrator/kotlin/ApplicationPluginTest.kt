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
        val project = applyModule(dir, "app", "platform: jvm\ntype: application\nkotlin:\n  version: 2.2.0\n")

        val run = project.targetManager.getTargets("//app", "run").single()
        assertEquals("run application", run.description)
        assertEquals(":app:run", (project.tasks.findByName(run.taskName) as GradleDelegatingTask).gradleTaskPath)
        assertEquals(listOf("build/libs/app.jar"), project.targetManager.getTargets("//app", "build").single().outputs)
        assertEquals("gradleTest", project.targetManager.getTargets("//app:test", "test").single().taskName)
        assertEquals("2.2.0", (project.extensions.findByName("kotlin") as DefaultKotlinExtension).version)
    }
}
