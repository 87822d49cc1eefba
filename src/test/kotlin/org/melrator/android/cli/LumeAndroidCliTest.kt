/*
 * Exercises the command-line front end that launches a distribution's daemon binary for a project.
 * It copies an executable script into a temporary distribution folder and records each line that
 * script prints. Tests build a LumeContext from a config version, a distribution folder and a home
 * folder, and hand it to LumeExecutor with a downloader. They then check the argument order, the
 * caller id, the logging flag, the Gradle flags, the environment, the download path and the error
 * messages.
 */
package org.melrator.android.cli

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.melrator.android.cli.config.LumeConfig
import org.melrator.android.cli.config.LumeConfigParser
import org.melrator.android.cli.context.LumeContext
import org.melrator.android.cli.context.LumeGradleContext
import org.melrator.android.cli.distribution.LumeDistributionDownloader

class LumeAndroidCliTest {
    @TempDir lateinit var tmp: File

    private val project by lazy { File(tmp, "project").apply { mkdirs() } }
    private val dist by lazy { File(tmp, "sdk/1.10") }
    private val home by lazy { File(tmp, "home").apply { mkdirs() } }
    /**
     * Any test that reaches this downloader fails, so tests using it must have the distribution
     * installed beforehand.
     */
    private val noDownload = LumeDistributionDownloader { error("no download expected") }

    /**
     * Copies the given daemon into the distribution folder as lightbuild-daemon and marks it
     * executable. Overwrite lets a later call in the same test replace the binary, as the
     * failing-exit case does.
     */
    private fun install(dir: File = dist, daemon: File = File("stubs/lightbuild-daemon")) =
        daemon.copyTo(File(dir, "lightbuild-daemon"), overwrite = true).setExecutable(true)

    private fun executor(
        context: LumeContext = LumeContext(LumeConfig("1.10", project), dist, home),
        ide: Boolean = false,
        downloader: LumeDistributionDownloader = noDownload,
    ) = LumeExecutor(context, downloader, ide)

    /** The arguments the stand-in daemon printed, in order, and the other lines. */
    private fun run(block: ((String) -> Unit) -> Unit): Pair<List<String>, List<String>> {
        val lines = mutableListOf<String>()
        block { lines.add(it) }
        // Only lines starting with "arg: " count as arguments, with that prefix removed; they keep
        // the order in which they were printed.
        return lines.filter { it.startsWith("arg: ") }.map { it.removePrefix("arg: ") } to lines
    }

    @Test
    fun `build runs the daemon of the distribution for the project`() {
        File(project, "project.lightbuild.yaml").writeText("project:\n  name: demo\nlightbuild:\n  version: 1.10\n")
        install()
        val cli = LumeAndroidCli(project, dist, noDownload)
        val (args, _) = run { cli.executor.build(listOf("//app"), it) }
        assertEquals("1.10", cli.executor.getVersion())
        // Logging flags depend on which properties files exist, so they are dropped before
        // comparing. What remains is the project root, then the caller id, then the command and
        // its targets.
        assertEquals(listOf(project.absolutePath, "--caller_id=android-cli", "build", "//app"), args.filterNot { it.startsWith("--logging") })
    }

    @Test
    fun `a project without lightbuild version fails naming the file and the key`() {
        File(project, "project.lightbuild.yaml").writeText("project:\n  name: demo\n")
        val e = assertThrows<IllegalStateException> { LumeConfigParser.parseProjectConfig(project) }
        assertTrue("project.lightbuild.yaml" in e.message!! && "lightbuild.version" in e.message!!, e.message)
    }

    @Test
    fun `command line is binary, root, flags, then the command and its arguments`() {
        install()
        val (args, _) = run { executor().test(listOf("//a", "//b"), debug = true, executionOutputListener = it) }
        // With debug set, --debug-jvm lands between the root and the caller id, ahead of the
        // command.
        assertEquals(listOf(project.absolutePath, "--debug-jvm", "--caller_id=android-cli", "test", "//a", "//b"), args)
        val (query, _) = run { executor().query(listOf("//a"), output = "json", executionOutputListener = it) }
        // Dropping the root and the caller id leaves the command and targets, with the output
        // format placed after them as --output=json.
        assertEquals(listOf("query", "//a", "--output=json"), query.drop(2))
    }

    @Test
    fun `caller id tells an IDE from the command line`() {
        install()
        assertTrue("--caller_id=ide" in run { executor(ide = true).clean(executionOutputListener = it) }.first)
        assertTrue("--caller_id=android-cli" in run { executor(ide = false).clean(executionOutputListener = it) }.first)
    }

    @Test
    fun `logging properties beside the distribution win over the home default`() {
        install()
        fun flag() = run { executor().build(executionOutputListener = it) }.first.filter { it.startsWith("--logging-properties=") }
        // Neither properties file exists yet, so no logging flag is passed at all.
        assertEquals(emptyList<String>(), flag())
        val default = File(home, "default-logging.properties").apply { writeText("") }
        assertEquals(listOf("--logging-properties=${default.absolutePath}"), flag())
        // Once a logging.properties sits in the distribution's parent folder, here sdk, it
        // replaces the home default even though both files exist.
        val user = File(dist.parentFile, "logging.properties").apply { writeText("") }
        assertEquals(listOf("--logging-properties=${user.absolutePath}"), flag())
    }

    @Test
    fun `a caller-built context passes its gradle flags and android root`() {
        install()
        val gradle = LumeGradleContext(File(tmp, "gradle"), File(tmp, "gh"), listOf(File("/a"), File("/b")), true)
        val context = LumeContext(LumeConfig("1.10", project), dist, home, gradle, File(tmp, "android"))
        val (args, lines) = run { executor(context).build(executionOutputListener = it) }
        assertEquals(
            listOf(
                "--gradle-distribution=${File(tmp, "gradle").absolutePath}", "--gradle-user-home=${File(tmp, "gh").absolutePath}",
                "--offline-repos=/a,/b", "--gradle-kotlin-in-process-strategy", "build",
            ),
            args.drop(2),
        )
        // The Android root is found among all printed lines rather than the arguments, so it
        // reaches the daemon as the ANDROID_PREFS_ROOT environment variable.
        assertTrue("ANDROID_PREFS_ROOT=${File(tmp, "android").path}" in lines, lines.toString())
        // A default LumeGradleContext adds no Gradle flags, so only the command follows the root
        // and the caller id.
        val (plain, _) = run { executor(context.copy(gradleContext = LumeGradleContext())).build(executionOutputListener = it) }
        assertEquals(listOf("build"), plain.drop(2))
    }

    @Test
    fun `a missing distribution is downloaded, and a refused download fails before the binary lookup`() {
        val asked = mutableListOf<String>()
        // The distribution folder does not exist, so the executor calls the downloader with the
        // configured version 1.10. This downloader records the version and installs the daemon,
        // returning setExecutable's result as its success.
        val (args, lines) = run { executor(downloader = { v -> asked.add(v); install() }).build(executionOutputListener = it) }
        assertEquals(listOf("1.10"), asked)
        assertEquals("Lightbuild distribution version 1.10 not found. Attempting to download...", lines.first())
        assertEquals("build", args.last())
        val other = LumeContext(LumeConfig("2.0", project), File(tmp, "sdk/2.0"), home)
        // A downloader returning false makes build throw before any binary is looked for in
        // sdk/2.0.
        val e = assertThrows<RuntimeException> { executor(other, downloader = { false }).build(executionOutputListener = {}) }
        assertEquals("Failed to download Lightbuild distribution.", e.message)
    }

    @Test
    fun `a missing binary and a non-zero exit are errors`() {
        // The folder exists but holds no binary, so no download is attempted and the binary lookup
        // fails with the full expected path.
        dist.mkdirs()
        val missing = assertThrows<RuntimeException> { executor().build(executionOutputListener = {}) }
        assertEquals("Could not find a valid lightbuild-daemon binary at ${File(dist, "lightbuild-daemon")}", missing.message)
        val failing = File(tmp, "failing").apply { writeText("#!/bin/sh\necho broken build\nexit 3\n") }
        install(daemon = failing)
        val failed = assertThrows<RuntimeException> { executor().build(executionOutputListener = {}) }
        // The failure message carries the exit code 3, then the script's printed output after an
        // Output: line.
        assertEquals("Lightbuild build failed with exit code 3\nOutput:\nbroken build", failed.message)
    }
}
