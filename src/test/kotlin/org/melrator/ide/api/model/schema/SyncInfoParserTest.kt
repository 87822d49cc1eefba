/*
 * Round-trips a SyncInfo through ModelExporter and SyncInfoParser and checks how paths come back.
 * A plain file keeps relative paths relative. A file that starts with the relative-to-user-dir
 * marker resolves them against user.dir, while absolute paths stay as written.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.melrator.ide.api.model.dump.ModelExporter

class SyncInfoParserTest {

    @TempDir
    lateinit var dir: File

    @Test
    fun `load reads an export back, resolving relative paths against user dir when marked`() {
        // Module roots and the build binary are relative and the library jar is absolute, so the
        // marked load can tell the two kinds apart.
        val info = SyncInfo(
            modules = listOf(
                HolderModuleInfo("lib", File("lib"), listOf("lib.main")),
                SourceSetModuleInfo("lib.main", File("lib"), JvmPlatformInfo.LibraryModuleInfo("main", File("lib"), "main")),
            ),
            dependencyInfo = listOf(DependencyInfo("lib.main", DependencyInfo.DependencyTarget.Library("g:a:1", DependencyInfo.Scope.RUNTIME))),
            libraries = listOf(LibraryInfo("g:a:1", File("/cache/a.jar"))),
            buildInfo = BuildInfo(File("bin/lightbuild"), mapOf("A" to "1")),
        )
        val file = File(dir, "sync.json")
        ModelExporter.writeToYaml(info, file)

        val plain = SyncInfoParser().load(file, SyncInfo::class)
        assertEquals(info.dependencyInfo to info.libraries, plain.dependencyInfo to plain.libraries)
        assertEquals(File("lib"), plain.modules[0].root)
        // jarPath is not given; it is derived, and with root lib it comes out as
        // lib/build/out/lib.jar.
        assertEquals(File("lib/build/out/lib.jar"), ((plain.modules[1] as SourceSetModuleInfo).platformInfo as JvmPlatformInfo.LibraryModuleInfo).jarPath)

        // Prepending the marker makes the next load resolve relative paths against user.dir.
        file.writeText(SyncInfoParser.RELATIVE_TO_USER_DIR_MARKER + file.readText())
        val marked = SyncInfoParser().load(file, SyncInfo::class)
        val userDir = System.getProperty("user.dir")
        assertEquals(File(userDir, "lib"), marked.modules[0].root)
        assertEquals(File(userDir, "bin/lightbuild"), marked.buildInfo!!.binary)
        assertEquals(File("/cache/a.jar"), marked.libraries.single().file)
        // The marked load must not leave the lume.serialize.relative.to system property set
        // afterwards.
        assertNull(System.getProperty("lume.serialize.relative.to"))
    }
}
