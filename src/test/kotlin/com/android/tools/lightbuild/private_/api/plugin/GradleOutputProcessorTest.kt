/*
 * Checks two things. First, GradleOutputProcessor reduces a recorded plain-console failed build to
 * colored diagnostics, failure lines and service-message lines, and reports progress only for
 * tasks that execute. Second, GradleDelegatingTestTask copies raw test results to its output
 * folder and then throws when the wrapper exits non-zero.
 */
package com.android.tools.lightbuild.private_.api.plugin

import com.github.ajalt.mordant.rendering.TextColors.gray
import com.github.ajalt.mordant.rendering.TextColors.red
import com.github.ajalt.mordant.rendering.TextColors.yellow
import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir

class GradleOutputProcessorTest {
    /**
     * A fresh folder per test holds the fake wrapper script and both result folders.
     */
    @TempDir
    lateinit var dir: File

    /** A `--console=plain --continue` build with two failing tasks, as Gradle printed it. */
    private val recorded = """
        Starting a Gradle Daemon (subsequent builds will be faster)
        > Configure project :app
        Dec 15, 2026 3:36:30 AM org.melrator.android.BaseAndroidPlugin apply
        ESC[1m> Task :app:preBuild UP-TO-DATEESC[m
        > Task :app:compileDebugKotlin
        e: file:///p/app/src/main/kotlin/Main.kt:3:5 Unresolved reference 'foo'.
        w: file:///p/app/src/main/kotlin/Main.kt:7:9 Variable 'x' is never used.
        e: file:///p/app/src/main/kotlin/Main.kt:3:5 Unresolved reference 'foo'.
          ##teamcity[testStarted name='t']
        java.lang.IllegalStateException: boom
        TABat a.B.m1(B.kt:1)
        TABat a.B.m2(B.kt:2)
        TABat a.B.m3(B.kt:3)
        TABat a.B.m4(B.kt:4)
        TABat a.B.m5(B.kt:5)
        TABat a.B.m6(B.kt:6)
        TABat a.B.m7(B.kt:7)
        TAB... 12 more
        > Task :app:compileDebugKotlin FAILED

        FAILURE: Build completed with 2 failures.

        1: Task failed with an exception.
        -----------
        * What went wrong:
        Execution failed for task ':app:compileDebugKotlin'.
        > A failure occurred while executing org.jetbrains.kotlin.compilerRunner.GradleCompilerRunnerWithWorkers${'$'}GradleKotlinCompilerWorkAction
           > Compilation error. See log for more details

        * Try:
        > Run with --stacktrace option to get the stack trace.
        > Run with --info or --debug option to get more log output.
        > Get more help at https://help.gradle.org.
        ==============================================================================

        2: Task failed with an exception.
        -----------
        * What went wrong:
        Execution failed for task ':app:mergeDebugResources'.
        > Resource compilation failed. Check logs for more details.

        * Try:
        > Run with --stacktrace option to get the stack trace.
        ==============================================================================

        BUILD FAILED in 3s
        12 actionable tasks: 2 executed, 10 up-to-date
    """.trimIndent().replace("ESC", "\u001B").replace("TAB", "\t")

    @Test
    fun `a failed build keeps only diagnostics, failures and service messages`() {
        // printed receives each output line in order; progress keeps only the message, not the
        // first callback argument.
        val printed = mutableListOf<String>()
        val progress = mutableListOf<String?>()
        GradleOutputProcessor(printed::add, onProgress = { _, message -> progress += message })
            .process(recorded.byteInputStream())

        // Traced from the recording: startup, configure and log lines are dropped, as is the
        // ANSI-wrapped UP-TO-DATE header. file: URIs become paths in "path:line:col: error:
        // message" form. The repeated error appears once. The indented service message is trimmed
        // and left uncolored. Of seven frames only five are kept, so "... 12 more" becomes "... 14
        // more". Of the failure summaries, only the resource task's cause line is expected, after
        // one empty line.
        val expected = listOf(
            red("/p/app/src/main/kotlin/Main.kt:3:5: error: Unresolved reference 'foo'."),
            yellow("/p/app/src/main/kotlin/Main.kt:7:9: warning: Variable 'x' is never used."),
            "##teamcity[testStarted name='t']",
            red("java.lang.IllegalStateException: boom"),
        ) + (1..5).map { gray("\tat a.B.m$it(B.kt:$it)") } + listOf(
            gray("\t... 14 more"),
            red("> Task :app:compileDebugKotlin FAILED"),
            "",
            red("> Resource compilation failed. Check logs for more details."),
        )
        assertEquals(expected, printed)
        // Only the executed compile task yields progress. Neither the up-to-date header nor the
        // FAILED header does.
        assertEquals(listOf("Executing :app:compileDebugKotlin"), progress)
    }

    @Test
    fun `a failing test run throws and still hands its raw results on`() {
        val raw = File(dir, "build/test-results")
        val out = File(dir, "results")
        // The script writes a nested result file, echoes a failure header naming its second
        // argument, and exits with code 3.
        val script = File(dir, "gradlew").apply {
            writeText("#!/bin/sh\nmkdir -p '$raw/sub' && echo '<testsuite/>' > '$raw/sub/TEST-a.xml'\necho \"> Task \$2 FAILED\"\nexit 3\n")
        }
        val task = GradleDelegatingTestTask().apply {
            gradlewFile = script
            workingDir = dir
            gradleTaskPath = ":app:test"
            setTestResultsDir(raw)
            setOutputDir(out)
        }

        // Exit code 3 surfaces as a RuntimeException that names the task path and the code.
        val e = assertThrows<RuntimeException> { task.run() }
        assertEquals("Gradle task :app:test failed with exit code 3", e.message)
        // The results are copied with their subfolder kept, even though the run failed.
        assertTrue(File(out, "sub/TEST-a.xml").isFile)
    }
}
