/*
 * Runs the lock generator end to end against a Maven repository laid out as plain folders inside a
 * temporary directory. It then reads the resolved.deps lockfiles written beside each module.
 * Helpers write the project file, module files, POMs, Gradle module metadata and zip archives. The
 * generate helper calls generateLocks with a cache folder, a recording terminal and a problem
 * reporter that writes into errors. Each test checks the exit code, 0 on success and 1 on failure,
 * together with the reported text and which lockfiles exist afterwards.
 */
package org.melrator.cli.api

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.terminal.TerminalRecorder
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.PrintStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.melrator.core.dependencies.util.HashUtils

class LockGeneratorMainTest {

    @TempDir
    lateinit var dir: File

    private val repo by lazy { File(dir, "repo") }
    private val project by lazy { File(dir, "project") }
    private val cache by lazy { File(dir, "cache") }
    /**
     * Collects everything the problem reporter prints; assertions pass it as their message so a
     * failure shows the reported errors.
     */
    private val errors = ByteArrayOutputStream()
    /**
     * Holds the lines the recording terminal prints; a test clears it between runs when only the
     * second run's output matters.
     */
    private val printed = StringBuilder()

    /**
     * A terminal that reports itself non-interactive and only records printed messages, unlike the
     * Mordant-backed terminal in the progress test.
     */
    private val terminal = object : LumeTerminal {
        override fun println(message: Any?) { printed.appendLine(message) }
        override val info = object : LumeTerminalInfo {
            override val outputInteractive = false
            override val interactive = false
        }
        override val rawTerminal: Any = Unit
    }

    /**
     * The arguments are the target folder, then --cache and its path. The target may be the
     * project root or one module folder, which limits which modules get lockfiles.
     */
    private fun generate(target: File = project): Int = LockGeneratorMain.generateLocks(
        arrayOf(target.path, "--cache", cache.path), terminal, DefaultProblemReporter(PrintStream(errors, true))
    )

    private fun writeProject(vararg modules: Pair<String, String>) {
        // Each module is listed under modules by its relative path, and the repository is given by
        // its file URI, so resolution reads the repo folder directly.
        File(project, "project.lightbuild.yaml").apply { parentFile.mkdirs() }.writeText(
            "project:\n  name: test\nmodules:\n" + modules.joinToString("") { "  - ${it.first}\n" } +
                "repositories:\n  - ${repo.toURI()}\n"
        )
        // Module files go to <name>/lightbuild.yaml, creating nested folders such as group/a on
        // the way.
        modules.forEach { (name, text) -> File(project, "$name/lightbuild.yaml").apply { parentFile.mkdirs() }.writeText(text) }
    }

    /**
     * Builds a jvm library module file. The maven and module sections appear only when their lists
     * are non-empty, so module(emptyList()) leaves an empty dependencies key.
     */
    private fun module(maven: List<String>, modules: List<String> = emptyList()) = buildString {
        append("platform: jvm\ntype: library\ndependencies:\n")
        if (maven.isNotEmpty()) append("  maven:\n" + maven.joinToString("") { "    - $it\n" })
        if (modules.isNotEmpty()) append("  module:\n" + modules.joinToString("") { "    - $it\n" })
    }

    /**
     * Follows the Maven layout: com.acme, core, 1.0 and jar give com/acme/core/1.0/core-1.0.jar
     * under repo, with parent folders created.
     */
    private fun file(g: String, a: String, v: String, ext: String) =
        File(repo, "${g.replace('.', '/')}/$a/$v/$a-$v.$ext").apply { parentFile.mkdirs() }

    private fun pom(g: String, a: String, v: String, body: String = "", packaging: String = "jar") {
        file(g, a, v, "pom").writeText(
            "<project><modelVersion>4.0.0</modelVersion><groupId>$g</groupId><artifactId>$a</artifactId>" +
                "<version>$v</version><packaging>$packaging</packaging>$body</project>"
        )
        // A pom packaging gets no archive. An aar gets a zip holding AndroidManifest.xml, and any
        // other packaging gets a jar holding <artifactId>.txt; each entry contains its own name as
        // bytes.
        if (packaging != "pom") archive(file(g, a, v, if (packaging == "aar") "aar" else "jar"), if (packaging == "aar") "AndroidManifest.xml" else "$a.txt")
    }

    private fun archive(target: File, entry: String) = ZipOutputStream(target.outputStream()).use {
        it.putNextEntry(ZipEntry(entry))
        it.write(entry.toByteArray())
        it.closeEntry()
    }

    private fun dep(g: String, a: String, v: String? = null, extra: String = "") =
        "<dependency><groupId>$g</groupId><artifactId>$a</artifactId>${v?.let { "<version>$it</version>" } ?: ""}$extra</dependency>"

    /**
     * The !! throws if parseLockfile returns null for the module's resolved.deps.
     */
    private fun lock(name: String) = YamlParser.parseLockfile(File(project, "$name/resolved.deps"))!!

    @Test
    fun `resolves POMs with parent and BOM, Gradle metadata with available-at, jars and aars`() {
        pom("com.acme", "parent", "1", "<properties><extra.version>2.0</extra.version></properties>", packaging = "pom")
        pom("com.acme", "bom", "1", "<dependencyManagement><dependencies>${dep("com.acme", "util", "1.5")}</dependencies></dependencyManagement>", packaging = "pom")
        pom("com.acme", "util", "1.5")
        pom("com.acme", "extra", "2.0")
        pom("com.acme", "widget", "1.0", packaging = "aar")
        // core takes extra.version from its parent and util's version 1.5 from the imported bom.
        // It also declares a test-scoped and an optional dependency, and the expected lock leaves
        // both out.
        file("com.acme", "core", "1.0", "pom").writeText(
            """<project><parent><groupId>com.acme</groupId><artifactId>parent</artifactId><version>1</version></parent>
              <artifactId>core</artifactId><version>1.0</version>
              <dependencyManagement><dependencies>${dep("com.acme", "bom", "1", "<type>pom</type><scope>import</scope>")}</dependencies></dependencyManagement>
              <dependencies>${dep("com.acme", "util")}${dep("com.acme", "extra", "\${extra.version}")}
                ${dep("junit", "junit", "4.13", "<scope>test</scope>")}${dep("com.acme", "opt", "1.0", "<optional>true</optional>")}</dependencies>
            </project>"""
        )
        archive(file("com.acme", "core", "1.0", "jar"), "core.txt")
        // kmp's JVM runtime variant points elsewhere through available-at, so resolution follows
        // it to kmp-jvm, and kmp itself never appears in the lock.
        file("com.acme", "kmp", "1.0", "module").writeText(
            """{"formatVersion": "1.1", "variants": [
              {"name": "metadataApiElements", "attributes": {"org.gradle.usage": "kotlin-metadata", "org.jetbrains.kotlin.platform.type": "common"}},
              {"name": "jvmRuntimeElements", "attributes": {"org.gradle.category": "library", "org.gradle.usage": "java-runtime", "org.jetbrains.kotlin.platform.type": "jvm"},
               "available-at": {"url": "../../kmp-jvm/1.0/kmp-jvm-1.0.module", "group": "com.acme", "module": "kmp-jvm", "version": "1.0"}}]}"""
        )
        val kmpJar = file("com.acme", "kmp-jvm", "1.0", "jar").also { archive(it, "kmp.txt") }
        // kmp-jvm's metadata carries the sha256 of the archive just written. It depends on the bom
        // as a platform and requests util 1.0, which loses to the 1.5 taken from the bom.
        file("com.acme", "kmp-jvm", "1.0", "module").writeText(
            """{"formatVersion": "1.1", "variants": [
              {"name": "jvmRuntimeElements", "attributes": {"org.gradle.category": "library", "org.gradle.usage": "java-runtime", "org.jetbrains.kotlin.platform.type": "jvm"},
               "dependencies": [{"group": "com.acme", "module": "bom", "version": {"requires": "1"}, "attributes": {"org.gradle.category": "platform"}},
                                {"group": "com.acme", "module": "util", "version": {"requires": "1.0"}}],
               "files": [{"name": "kmp-jvm-1.0.jar", "url": "kmp-jvm-1.0.jar", "sha256": "${HashUtils.sha256(kmpJar)}"}]}]}"""
        )
        // app depends only on lib through //lib, so its lock is expected to carry all of lib's
        // resolved Maven dependencies.
        writeProject("lib" to module(listOf("com.acme:core:1.0", "com.acme:widget:1.0", "com.acme:kmp:1.0")), "app" to module(emptyList(), listOf("//lib")))

        assertEquals(0, generate(), errors.toString())

        val lib = lock("lib")
        val byId = lib.dependencies.associateBy { it.id }
        assertEquals(
            listOf("com.acme:bom:1", "com.acme:core:1.0", "com.acme:extra:2.0", "com.acme:kmp-jvm:1.0", "com.acme:util:1.5", "com.acme:widget:1.0"),
            byId.keys.sorted()
        )
        assertTrue(byId.getValue("com.acme:bom:1").isPlatform)
        // Transitive lists keep declaration order, util before extra, with the test and optional
        // dependencies dropped.
        assertEquals(listOf("com.acme:util:1.5", "com.acme:extra:2.0"), byId.getValue("com.acme:core:1.0").transitiveDependencies)
        assertEquals(listOf("com.acme:bom:1", "com.acme:util:1.5"), byId.getValue("com.acme:kmp-jvm:1.0").transitiveDependencies)
        val jar = byId.getValue("com.acme:core:1.0").artifacts.getValue("jar")
        assertEquals("com/acme/core/1.0/core-1.0.jar", jar.cachePath)
        assertEquals(File(repo, "com/acme/core/1.0/core-1.0.jar").toURI().toString(), jar.url)
        // The artifact is copied into the cache at its cachePath, and the lock records the hash of
        // that copy.
        assertEquals(HashUtils.sha256(File(cache, jar.cachePath)), jar.sha256)
        val aar = byId.getValue("com.acme:widget:1.0").artifacts.getValue("aar")
        // The aar is unpacked under the cache at the extracted path the lock records.
        assertTrue(File(cache, "${aar.extracted}/AndroidManifest.xml").isFile)
        assertEquals(
            listOf("com.acme:bom:1", "com.acme:core:1.0", "com.acme:extra:2.0", "com.acme:kmp-jvm:1.0", "com.acme:util:1.5", "com.acme:widget:1.0"),
            lib.sourceSets.getValue("main").mapNotNull { it.id }.sorted()
        )
        val app = lock("app")
        assertEquals(byId.keys.sorted(), app.dependencies.map { it.id }.sorted())
        // The app's main source set names the module dependency by its //lib path rather than by a
        // Maven id.
        assertTrue(app.sourceSets.getValue("main").any { it.module == "//lib" })
    }

    @Test
    fun `the highest requested version wins a conflict`() {
        pom("com.acme", "util", "1.0")
        pom("com.acme", "util", "2.0")
        pom("com.acme", "core", "1.0", "<dependencies>${dep("com.acme", "util", "2.0")}</dependencies>")
        writeProject("lib" to module(listOf("com.acme:util:1.0", "com.acme:core:1.0")))

        assertEquals(0, generate(), errors.toString())

        val util = lock("lib").dependencies.single { it.id.startsWith("com.acme:util:") }
        // lib asks for util 1.0 directly while core pulls in 2.0. The lock keeps 1.0 as requested
        // and 2.0 as resolved, and the id uses the resolved one.
        assertEquals(listOf("com.acme:util:2.0", "1.0", "2.0"), listOf(util.id, util.requestedVersion, util.resolvedVersion))
    }

    @Test
    fun `a cycle between modules is reported and nothing is written, also when run on their folder`() {
        writeProject("group/a" to module(emptyList(), listOf("//group/b")), "group/b" to module(emptyList(), listOf("//group/a")))

        // Both runs fail; the second targets the group folder instead of the project root.
        assertEquals(1, generate())
        assertEquals(1, generate(File(project, "group")))

        // Splitting on the message gives one more piece than there are occurrences, so size - 1
        // counts two reports, one for each run.
        assertEquals(2, errors.toString().split("Circular dependency detected between modules: a, b").size - 1, errors.toString())
        assertFalse(File(project, "group/a/resolved.deps").exists() || File(project, "group/b/resolved.deps").exists())
    }

    @Test
    fun `a listed module folder that is missing fails the run`() {
        // The listed module gone has no folder on disk.
        File(project, "project.lightbuild.yaml").apply { parentFile.mkdirs() }.writeText("project:\n  name: test\nmodules:\n  - gone\n")

        assertEquals(1, generate())

        assertTrue(errors.toString().contains("Module directory not present: ${File(project, "gone").path}"), errors.toString())
    }

    @Test
    fun `a run on a module folder leaves a sibling whose name starts the same alone`() {
        pom("com.acme", "core", "1.0")
        writeProject("lib" to module(listOf("com.acme:core:1.0")), "lib2" to module(listOf("com.acme:core:1.0")))

        // lib2 shares the prefix lib, yet only lib's lockfile may be written by this run.
        assertEquals(0, generate(File(project, "lib")), errors.toString())

        assertTrue(File(project, "lib/resolved.deps").exists())
        assertFalse(File(project, "lib2/resolved.deps").exists())
    }

    @Test
    fun `a missing artifact is an error naming it and no lockfile is written`() {
        pom("com.acme", "core", "1.0", "<dependencies>${dep("com.acme", "gone", "3.1")}</dependencies>")
        writeProject("lib" to module(listOf("com.acme:core:1.0")))

        assertEquals(1, generate())

        // The error names the module file, the missing coordinate and the artifact that required
        // it.
        assertTrue(errors.toString().contains("ERROR: ${File(project, "lib/lightbuild.yaml").path}: Could not find com.acme:gone:3.1 (required by com.acme:core:1.0)"), errors.toString())
        assertFalse(File(project, "lib/resolved.deps").exists())
    }

    @Test
    fun `an unchanged second run leaves everything up to date`() {
        pom("com.acme", "core", "1.0")
        writeProject("lib" to module(listOf("com.acme:core:1.0")))
        assertEquals(0, generate(), errors.toString())
        val written = File(project, "lib/resolved.deps").readText()
        printed.clear()

        assertEquals(0, generate(), errors.toString())

        // The second run finds nothing to change, says so, and leaves the lockfile text exactly as
        // before.
        assertTrue(printed.contains("All resolved dependencies were already up to date."), printed.toString())
        assertEquals(written, File(project, "lib/resolved.deps").readText())
    }

    @Test
    fun `a schema error is reported at its line`() {
        writeProject("lib" to "platform: jvm\ntype: library\ndependencies:\n  maven: 5\n")

        assertEquals(1, generate())

        assertTrue(errors.toString().contains("ERROR: ${File(project, "lib/lightbuild.yaml").path}:4:10: /dependencies/maven: integer found, array expected"), errors.toString())
        assertFalse(File(project, "lib/resolved.deps").exists())
    }

    @Test
    fun `an interactive terminal shows the progress bars`() {
        pom("com.acme", "core", "1.0")
        writeProject("lib" to module(listOf("com.acme:core:1.0")))
        // A 120-column recorder that reports interactive output makes the generator draw its
        // progress display, which the recorder then captures.
        val recorder = TerminalRecorder(width = 120, outputInteractive = true, inputInteractive = true)

        val code = LockGeneratorMain.generateLocks(
            arrayOf(project.path, "--cache", cache.path), MordantLumeTerminal(Terminal(terminalInterface = recorder)),
            DefaultProblemReporter(PrintStream(errors, true))
        )

        assertEquals(0, code, errors.toString())
        assertTrue(recorder.output().contains("Resolving modules..."), recorder.output())
    }
}
