/*
 * Drives IdeApi end to end against a demo project written into a temporary folder. It covers
 * opening, exporting to a file or a listener, and parsing chosen modules. Each test writes the
 * project file and the module files, often with a local Maven-layout repository. It then checks
 * the SyncInfo read back through SyncInfoParser, or the events, results and problems it collected.
 * Problems go through a reporter that records them as text, which the tests search.
 */
package org.melrator.ide.api

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import java.io.File
import java.nio.file.Path
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.melrator.cli.api.LumeCache
import org.melrator.ide.api.model.schema.AndroidPlatformInfo
import org.melrator.ide.api.model.schema.DependencyInfo
import org.melrator.ide.api.model.schema.DependencyInfo.DependencyTarget
import org.melrator.ide.api.model.schema.HolderModuleInfo
import org.melrator.ide.api.model.schema.JvmPlatformInfo
import org.melrator.ide.api.model.schema.SourceSetModuleInfo
import org.melrator.ide.api.model.schema.SyncInfo
import org.melrator.ide.api.model.schema.SyncInfoParser

class IdeApiTest {

    @TempDir
    lateinit var dir: File

    /**
     * Lazy because JUnit sets dir only after the instance is constructed, so a plain initializer
     * would read an uninitialized lateinit.
     */
    private val project by lazy { File(dir, "project") }
    /**
     * Entries read "SEVERITY message", for example "ERROR Unknown source set benchmark ...", which
     * is the form the tests match on.
     */
    private val problems = mutableListOf<String>()
    private val reporter = object : ProblemReporter {
        // The flag latches: once an ERROR arrives it stays true for the rest of the test.
        override var hasErrors = false
        override fun report(id: String, severity: Severity, message: String, cause: Throwable?, location: ProblemLocation?, detail1: Any?, detail2: Any?) {
            if (severity == Severity.ERROR) hasErrors = true
            problems += "$severity $message"
        }
    }
    /**
     * Holds the user.home value returned by System.setProperty in redirectCache, so restoreHome
     * can put it back after each test.
     */
    private var home: String? = null

    // The dependency cache follows user.home (unless LUME_DEPENDENCY_CACHE is set): keep it in the temp dir.
    @BeforeEach
    fun redirectCache() { home = System.setProperty("user.home", File(dir, "home").path) }

    @AfterEach
    fun restoreHome() { System.setProperty("user.home", home!!) }

    /**
     * Parent folders are created first, so nested paths such as repo/com/example/... can be
     * written in one call.
     */
    private fun write(path: String, text: String) = File(project, path).apply { parentFile.mkdirs() }.writeText(text)

    /**
     * Each pair is a module name and its lightbuild.yaml text. An empty text lists the module in
     * the project file but writes no module file, which is how ghost ends up with no file. The
     * repository "repo" is relative to the project folder.
     */
    private fun writeProject(vararg modules: Pair<String, String>) {
        write("project.lightbuild.yaml", "project:\n  name: demo\nmodules:\n" +
            modules.joinToString("") { "  - ${it.first}\n" } + "repositories:\n  - repo\n")
        modules.filter { it.second.isNotEmpty() }.forEach { (name, text) -> write("$name/lightbuild.yaml", text) }
    }

    /** A repository in the project folder: util (jar) and widget (aar). */
    private fun writeRepo() {
        // Each artifact gets a minimal POM whose packaging element marks it as a jar or an aar.
        for ((artifact, packaging) in listOf("util" to "jar", "widget" to "aar")) {
            write("repo/com/example/$artifact/1.0/$artifact-1.0.pom", "<project><modelVersion>4.0.0</modelVersion>" +
                "<groupId>com.example</groupId><artifactId>$artifact</artifactId><version>1.0</version>" +
                "<packaging>$packaging</packaging></project>")
        }
        // The jar content is plain text, so the test can check the cached copy holds the same
        // text.
        write("repo/com/example/util/1.0/util-1.0.jar", "jar bytes")
        // The aar is a real zip holding only a manifest; export must extract it, which is checked
        // through widget.dir.
        ZipOutputStream(File(project, "repo/com/example/widget/1.0/widget-1.0.aar").outputStream()).use {
            it.putNextEntry(ZipEntry("AndroidManifest.xml"))
            it.write("<manifest package=\"com.example.widget\"/>".toByteArray())
        }
    }

    /**
     * lib pulls util from the repo, app depends on lib through the module reference //lib, and
     * android pulls the widget aar.
     */
    private val lib = "platform: jvm\ntype: library\ndependencies:\n  maven:\n    - com.example:util:1.0\n"
    private val app = "platform: jvm\ntype: application\ndependencies:\n  module:\n    - //lib\n"
    private val android = "platform: android\ntype: application\nandroid:\n  namespace: com.example.app\n  compileSdk: 35\n" +
        "dependencies:\n  maven:\n    - com.example:widget:1.0\n"

    /**
     * Each call creates a new IdeApi and opens the project again; the listener test relies on this
     * to export twice.
     */
    private fun open() = IdeApi.create().openProject(project.toPath(), reporter)

    @Test
    fun `export writes modules, dependencies with cached jar paths, JDK and SDK`() {
        writeProject("lib" to lib, "app" to app, "android" to android)
        writeRepo()
        // sdk.dir is relative and comes back resolved against the project folder; jdk.dir is
        // absolute and comes back unchanged.
        write("local.properties", "sdk.dir=android-sdk\njdk.dir=/opt/jdk-17\n")
        val out = File(dir, "sync.json")

        // opened through a relative path: the model's paths still come out absolute
        IdeApi.create().openProject(Path.of("").toAbsolutePath().relativize(project.toPath()), reporter).export(out)

        val info = SyncInfoParser().load(out, SyncInfo::class)
        // The root project demo holds no children, and android has only a main source set, unlike
        // the two jvm modules.
        val holders = info.modules.filterIsInstance<HolderModuleInfo>().associate { it.name to it.children }
        assertEquals(mapOf("demo" to emptyList(), "lib" to listOf("lib.main", "lib.test"),
            "app" to listOf("app.main", "app.test"), "android" to listOf("android.main")), holders)
        val sourceSets = info.modules.filterIsInstance<SourceSetModuleInfo>().associateBy { it.name }
        assertTrue(sourceSets["lib.main"]!!.platformInfo is JvmPlatformInfo.LibraryModuleInfo)
        assertTrue(sourceSets["lib.test"]!!.platformInfo is JvmPlatformInfo.JvmTestSuiteInfo)
        val apk = sourceSets["android.main"]!!.platformInfo as AndroidPlatformInfo.AppModuleInfo
        // The application id comes from the namespace, and the target hash from compileSdk: 35
        // gives "android-35".
        assertEquals("com.example.app" to "android-35", apk.applicationId to apk.sdkTargetHashString)
        // The apk path is derived from the module name: module android yields
        // android/build/outputs/apk/debug/android-debug.apk.
        assertEquals(File(project, "android/build/outputs/apk/debug/android-debug.apk"), apk.apkPath)

        // This resolves under the redirected user.home, so the jar expected here sits inside the
        // temporary folder.
        val cache = LumeCache.getCacheDir()
        val util = info.libraries.single()
        assertEquals("com.example:util:1.0", util.name)
        assertEquals(File(cache, "com/example/util/1.0/util-1.0.jar"), util.file)
        assertEquals("jar bytes", util.file.readText())
        val widget = info.androidLibraries.single()
        assertTrue(File(widget.dir, "AndroidManifest.xml").isFile, "aar extracted to ${widget.dir}")

        // Each edge is a source-set name paired with its target: another module, a jar library or
        // an android library.
        val edges = info.dependencyInfo.map { it.fromModuleName to it.toTarget }
        assertTrue(("app.main" to DependencyTarget.Module("lib.main", DependencyInfo.Scope.COMPILE)) in edges, "$edges")
        // A test source set depends on its own module's main source set at COMPILE scope.
        assertTrue(("app.test" to DependencyTarget.Module("app.main", DependencyInfo.Scope.COMPILE)) in edges, "$edges")
        assertTrue(edges.any { it.first == "lib.main" && it.second is DependencyTarget.Library && it.second.name == util.name }, "$edges")
        assertTrue(edges.any { it.first == "android.main" && it.second is DependencyTarget.AndroidLibrary }, "$edges")

        assertEquals(File(project, "android-sdk"), info.sdkInfo!!.dir)
        assertEquals(File("/opt/jdk-17"), info.jdkInfo!!.dir)
        // Export also writes a resolved.deps file for each jvm module.
        assertTrue(File(project, "lib/resolved.deps").isFile && File(project, "app/resolved.deps").isFile)
    }

    @Test
    fun `export to a listener reports structure, messages, libraries and sync info, and module problems`() {
        // weird's lockfile is refreshed first: its error must not stop lib's
        writeProject("weird" to "platform: ios\ntype: library\n", "ghost" to "", "lib" to lib)
        writeRepo()
        val events = mutableListOf<String>()
        val listener = object : ExportOutputListener {
            override fun onNewMessage(message: String) { events += "message $message" }
            override fun onNewErrorMessage(message: String) { events += "error $message" }
            override fun onStructureReady(syncInfo: SyncInfo) { events += "structure ${syncInfo.libraries.size}" }
            override fun onSyncInfoReady(syncInfo: SyncInfo, sameAsPartialSyncInfo: Boolean) {
                events += "sync ${syncInfo.libraries.size} $sameAsPartialSyncInfo"
            }
            override fun onLibraryReady(updatedFiles: List<File>) { events += "ready ${updatedFiles.map { it.name }}" }
        }

        // The first export starts with an empty cache, so structure reports 0 libraries before
        // util is fetched. The second export finds util already cached and its sync info matches
        // the partial one.
        open().export(listener)
        open().export(listener)

        // ghost is listed but has no module file, which yields a warning; weird names the ios
        // platform, which yields an error.
        assertTrue(events.any { it.startsWith("message Warning : in ghost") && "no \"lightbuild.yaml\"" in it }, "$events")
        assertTrue(events.any { it.startsWith("error Error: in weird") && "ios" in it }, "$events")
        val first = events.filter { !it.startsWith("message") && !it.startsWith("error") }
        // Only listener callbacks remain after filtering out messages and errors; these five
        // events trace both exports in order.
        assertEquals(listOf("structure 0", "ready [util-1.0.jar]", "sync 1 false", "structure 1", "sync 1 true"), first)
        // Module parsing is announced before the structure is ready.
        assertTrue(events.indexOf("message Parsing module lib...") < events.indexOf("structure 0"))
    }

    @Test
    fun `a jvm source set the exporter does not know is reported and left out`() {
        // The bench type is not built in; it comes from the manifest placed in the module's own
        // resources.
        writeProject("bench" to "platform: jvm\ntype: bench\n")
        // The manifest declares two targets, and only main is a source set the exporter knows.
        write("bench/src/main/resources/META-INF/lightbuild/plugin.yaml", """
            plugin:
              id: demo.bench
              version: "1.0"
              lumeVersion: { min: "0.1" }
              capabilities:
                platform: jvm
                types:
                  - bench:
                      implementationClass: demo.BenchPlugin
                      targets: { main: {}, benchmark: {} }
        """.trimIndent())
        val out = File(dir, "sync.json")

        open().export(out)

        val info = SyncInfoParser().load(out, SyncInfo::class)
        // benchmark is dropped from the exported modules, while main still comes through.
        assertEquals(listOf("bench.main"), info.modules.filterIsInstance<SourceSetModuleInfo>().map { it.name })
        assertTrue(problems.any { it.startsWith("ERROR Unknown source set benchmark in plugin jvm:bench") }, "$problems")
    }

    @Test
    fun `a feature plugin from the module's resources adds its sources, a missing one is an error`() {
        // Two optional features are requested: demo.gen is defined in the module's resources and
        // demo.missing is defined nowhere.
        writeProject("lib" to "platform: jvm\ntype: library\noptionalFeatures:\n  - demo.gen\n  - demo.missing\n")
        // The feature declares a source-set type gen with one source named generated, and adds it
        // to the jvm main type from JVM_MAIN_TYPE.
        write("lib/src/main/resources/META-INF/lightbuild/plugin.yaml", """
            feature:
              id: demo.gen
              description: generated sources
              version: "1.0"
              lumeVersion: { min: "0.1" }
              source_set_types:
                gen: [ { name: generated, description: Generated Kotlin } ]
              capabilities:
                types:
                  default:
                    implementationClass: demo.GenPlugin
                    sources: { sourceSetName: gen, addToPlatformSourceSet: [ "jvm.$JVM_MAIN_TYPE" ] }
        """.trimIndent())
        // Only finished results are kept; the other stream callbacks are ignored.
        val results = mutableListOf<ModuleParsingStream.ModuleParsingResult>()
        val stream = object : ModuleParsingStream {
            override fun moduleParsingStarted(moduleName: String) {}
            override fun warning(moduleName: String, warning: String) {}
            override fun error(moduleName: String, error: String) {}
            override fun moduleParsingFinished(result: ModuleParsingStream.ModuleParsingResult) { results += result }
        }

        // Only lib is parsed, so exactly one result is expected.
        open().parseModules(stream, listOf("lib"))

        val result = results.single()
        // The missing feature is reported as an error on the result, yet a model is still produced
        // with the feature that loaded.
        assertTrue(result.errors.single().endsWith("applies feature plugin demo.missing which cannot be loaded."), "${result.errors}")
        val plugin = result.model!!.plugins.single()
        assertEquals(listOf("demo.gen"), plugin.featurePlugins.map { it.id })
        val main = plugin.sourceSets.single { it.name == "main" }
        // The feature's generated source comes after the platform's own kotlin, java and resources
        // sources.
        assertEquals(listOf("kotlin", "java", "resources", "generated"), main.sources.map { it.name })
    }

    companion object {
        /** The source-set type of the jvm plugin's `main` target (its manifest). */
        const val JVM_MAIN_TYPE = "kotlin"
    }
}
