/*
 * Checks YamlParser on one module file and one project file, collecting reported problems into a
 * list instead of printing them. Collected keeps the severity, message and location of every
 * report, and counts any ERROR as hasErrors. This lets tests assert where a schema problem was
 * found and that parsing still returns a usable config.
 */
package org.melrator.cli.api

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.melrator.cli.api.dsl.Dependency

class YamlParserTest {
    private class Collected : ProblemReporter {
        val problems = mutableListOf<Triple<Severity, String, ProblemLocation?>>()
        override val hasErrors get() = problems.any { it.first == Severity.ERROR }
        override fun report(id: String, severity: Severity, message: String, cause: Throwable?, location: ProblemLocation?, detail1: Any?, detail2: Any?) {
            problems += Triple(severity, message, location)
        }
    }

    @TempDir
    lateinit var dir: File

    @Test
    fun `module file gives maven and module dependencies and reports a bad compile flag at its place`() {
        val file = File(dir, "lightbuild.yaml").apply {
            writeText(
                """
                platform: jvm
                type: library
                version: 1.10
                dependencies:
                  maven:
                    - org.example:core:1.0
                    - org.example:api:2.0:
                        compile: hidden
                  module:
                    - //lib
                """.trimIndent()
            )
        }
        val reporter = Collected()
        // parseModule returns the typed config together with the raw key-value map of the YAML.
        val (config, raw) = YamlParser.parseModule(file, reporter, validateSchema = true)

        assertEquals("1.10", config.version)
        assertEquals(listOf("org.example:core:1.0", "org.example:api:2.0"), config.dependencies!!.maven.map { it.id })
        // The invalid compile value hidden is reported as an error, and the dependency's flag
        // comes back as PRIVATE.
        assertEquals(Dependency.CompileFlag.PRIVATE, config.dependencies!!.maven[1].compileFlag)
        assertEquals(listOf("//lib"), config.dependencies!!.module.map { it.id })
        assertEquals("jvm", raw["platform"])
        val (severity, message, location) = reporter.problems.single()
        assertEquals(Severity.ERROR, severity)
        assertTrue(message.contains("hidden"), message)
        assertEquals(8 to 18, location!!.startLine to location.startColumn)
    }

    @Test
    fun `project schema requires the project name`() {
        val file = File(dir, "project.lightbuild.yaml").apply { writeText("modules:\n  - lib\n") }
        val reporter = Collected()
        val (config, _) = YamlParser.parseProject(file, reporter, null, true)
        assertTrue(reporter.hasErrors)
        // The missing name is reported, yet parsing still returns a config whose project name is
        // empty.
        assertEquals("", config.project.name)
    }
}
