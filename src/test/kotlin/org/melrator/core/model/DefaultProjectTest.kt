/*
 * Checks that a DefaultProject built by applyModule from a module file and a project file takes
 * its own settings first. Values the module file leaves out, such as the Kotlin version, come from
 * the project file. The module's jvmTarget of 1.8 shows up as 8, while the parent project keeps 21
 * from its java version.
 */
package org.melrator.core.model

import com.android.tools.lightbuild.internal.api.Project.ProjectDependency
import com.android.tools.lightbuild.internal.api.Project.TestSuite
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir

class DefaultProjectTest {
    @TempDir
    lateinit var dir: File

    @Test
    fun `module project takes its file's settings over the project file's`() {
        val project = applyModule(dir, "libs/core", """
            platform: jvm
            type: library
            group: org.t
            version: "'2.0'"
            kotlin:
              jvmTarget: "1.8"
            dependencies:
              maven:
                - { org.x:y:1.0: { compile: public } }
              module:
                - //base
            tests:
              test:
                dependencies:
                  maven:
                    - org.junit:junit:4.13
        """, projectYaml = "project:\n  name: t\nmodules: [libs/core]\nbuild:\n  kotlin: 2.1.0\n  java:\n    version: \"21\"\n")

        assertEquals("//libs/core", project.targetPath)
        assertEquals("t", project.parent!!.name)
        // The parent project has an empty target path, and the module's build folder lies under
        // the module's own folder.
        assertEquals("" to File(dir, "libs/core/build"), project.parent!!.targetPath to project.buildDir)
        // The version is quoted twice in the YAML, and unquotedVersion strips the inner single
        // quotes to give 2.0.
        assertEquals("2.0", project.unquotedVersion)
        assertEquals(8 to "2.1.0", project.jvmTarget to project.kotlinVersion)
        // The maven entry marked compile public has all three flags set, while the module
        // dependency //base has its last flag false.
        assertEquals(
            listOf(ProjectDependency("org.x:y:1.0", true, true, true), ProjectDependency("//base", true, true, false)),
            project.dependencies["main"],
        )
        assertEquals(listOf("org.junit:junit:4.13"), project.dependencies["test"]!!.map { it.id })
        // The test suite is keyed by its name, and its second value is null because the module
        // file gives it only dependencies.
        assertEquals(mapOf("test" to TestSuite("test", null)), project.testSuites)
        assertEquals(21, project.parent!!.jvmTarget)
    }
}
