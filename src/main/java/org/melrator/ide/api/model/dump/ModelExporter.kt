/*
 * Builds a SyncInfo snapshot of a project from its module models and raw project configuration,
 * and writes that snapshot to a file as pretty-printed JSON. exportModels walks each module, then
 * its plugins, then their source sets. For each source set it can describe, it emits a source-set
 * module, and each module also gets a holder entry. Along the way it collects dependency edges and
 * fills maps of libraries and AARs, keeping one entry per id. createPlatformInfo chooses the
 * Android or JVM description, and extractTaskInfo with convertToLumeTarget turns targets into
 * "//"-prefixed labels. Project-wide JDK, SDK, Kotlin, build and lightbuild data come from raw
 * config, local.properties, environment variables and system properties. Every output list is
 * sorted, and writeToYaml encodes the SyncInfo that exportModels returns.
 */
package org.melrator.ide.api.model.dump

import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.util.LumePaths
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import org.melrator.ide.api.ModuleModel
import org.melrator.ide.api.PluginModel
import org.melrator.ide.api.TargetModel
import org.melrator.ide.api.model.schema.AndroidLibraryInfo
import org.melrator.ide.api.model.schema.AndroidPlatformInfo
import org.melrator.ide.api.model.schema.BuildInfo
import org.melrator.ide.api.model.schema.DependencyInfo
import org.melrator.ide.api.model.schema.HolderModuleInfo
import org.melrator.ide.api.model.schema.JdkInfo
import org.melrator.ide.api.model.schema.JvmPlatformInfo
import org.melrator.ide.api.model.schema.KotlinInfo
import org.melrator.ide.api.model.schema.LibraryInfo
import org.melrator.ide.api.model.schema.LightbuildInfo
import org.melrator.ide.api.model.schema.ModuleInfo
import org.melrator.ide.api.model.schema.PlatformInfo
import org.melrator.ide.api.model.schema.SdkInfo
import org.melrator.ide.api.model.schema.SourceSetModuleInfo
import org.melrator.ide.api.model.schema.SyncInfo
import org.melrator.ide.api.model.schema.TaskInfo

/**
 * Stateless singleton: all working state lives in locals of exportModels, so separate calls share
 * nothing.
 */
object ModelExporter {
    /**
     * Problems such as a source set with no target are sent to problemReporter and the item is
     * skipped, so one bad source set does not stop the export of the rest.
     */
    fun exportModels(
        projectName: String,
        projectRoot: File,
        modules: Map<String, ModuleModel>,
        projectRawConfig: Map<String, Any> = emptyMap(),
        problemReporter: ProblemReporter
    ): SyncInfo {
        // Keyed by dependency id; putIfAbsent keeps the first LibraryInfo seen when several source
        // sets use the same library.
        val libraries = mutableMapOf<String, LibraryInfo>()
        val aarTargets = mutableMapOf<String, AndroidLibraryInfo>()
        // Holds both holder entries and source-set entries in one list, which is sorted by name
        // before returning.
        val moduleInfos = mutableListOf<ModuleInfo>()
        val dependenciesInfo = mutableListOf<DependencyInfo>()

        // The project root gets a holder with no submodules; it is added before the loop, and its
        // final position comes from the later sort.
        moduleInfos.add(HolderModuleInfo(projectName, projectRoot, emptyList())) // Project root module

        // Each module name becomes the prefix of its source-set module names.
        for ((name, module) in modules) {
            val modulePath = module.modulePath.toFile()
            val submoduleNames = mutableListOf<String>()

            for (plugin in module.plugins) {
                    for (sourceSet in plugin.sourceSets) {
                        // Android applications only expose their "main" source set
                        if (plugin.type == "application" && plugin.platform == "android" && sourceSet.name != "main") {
                            continue
                        }

                        // For example, module "app" with source set "test" gives "app.test".
                        val moduleName = "$name.${sourceSet.name}"

                        // first target that applies to this source set
                        val target = plugin.targets.find { it.applicableSourceSets.contains(sourceSet.name) }

                        // An unmatched source set is reported and left out entirely: it gets no
                        // entry, no tasks, no dependencies and no listing in the holder.
                        if (target == null) {
                            problemReporter.report(
                                "IdeModelError",
                                Severity.ERROR,
                                "No target applies to source set `$moduleName` in plugin ${plugin.platform}:${plugin.type}"
                            )
                            continue
                        }

                        // A null result comes from a JVM plugin with an unrecognised source-set
                        // name, which has already been reported, so the source set is just skipped
                        // here.
                        val platformInfo = createPlatformInfo(plugin, sourceSet.name, module, problemReporter, target) ?: continue
                        // Only source sets that are emitted are listed in the holder.
                        submoduleNames.add(moduleName)
                        val kotlinInfo = extractKotlinInfo(module.rawConfig)

                        // Unlike the single target above, every matching target becomes a task.
                        // Only "test" and "androidTest" are flagged as tests, so "integrationTest"
                        // tasks are not.
                        val taskInfos = extractTaskInfo(projectRoot,
                            plugin.targets.filter { it.applicableSourceSets.contains(sourceSet.name) },
                            sourceSet.name == "test" || sourceSet.name == "androidTest")

                        moduleInfos.add(SourceSetModuleInfo(moduleName, modulePath, platformInfo, kotlinInfo, taskInfos))

                        // Populate dependencies based on source set scopes
                        val ssDepScopes = sourceSet.dependencyScopes.map { it.lockFileScopeName }.toSet()
                        // Only lock-file scopes named by this source set's dependency scopes
                        // contribute edges.
                        module.dependencies.filter { it.scopeName in ssDepScopes }.forEach { depScope ->
                            depScope.dependencies.forEach { dep ->
                                val path = dep.absoluteCachePath

                                // Branch order matters: a module reference wins even if its path
                                // ends in "aar" or "jar". Any other dependency, including one with
                                // a null cache path, is skipped by return@forEach for that
                                // dependency only.
                                val dependencyTarget = when {
                                        LumePaths.isModuleReference(dep.id) -> {
                                            // The edge points at the referenced module's "main"
                                            // source set: the converted path with ".main"
                                            // appended.
                                            val id = LumePaths.toFileSystemPath(dep.id) + ".main"
                                            DependencyInfo.DependencyTarget.Module(id, dep.scope, dep.exported)
                                        }
                                    // This is a plain string-suffix test on the cache path, so
                                    // "lib.aar" matches. A null path makes the comparison false
                                    // and falls through to the next branch.
                                    path?.endsWith("aar") == true -> {
                                        val target = DependencyInfo.DependencyTarget.AndroidLibrary(dep.id, dep.scope, dep.exported)
                                        // The AAR is registered only when an extracted path
                                        // exists, but the edge is added either way.
                                        dep.extractedAbsolutePath?.let { aarPath ->
                                            aarTargets.putIfAbsent(dep.id, AndroidLibraryInfo(dep.id, File(aarPath)))
                                        }
                                        target
                                    }
                                    path?.endsWith("jar") == true -> {
                                        val target =  DependencyInfo.DependencyTarget.Library(dep.id, dep.scope, dep.exported)
                                        // The same id across modules keeps its first cache file.
                                        libraries.putIfAbsent(dep.id, LibraryInfo(dep.id, File(path)))

                                        target
                                    }
                                    else -> return@forEach
                                }

                                // Edges are recorded from the source-set module, never from the
                                // holder.
                                dependenciesInfo.add(DependencyInfo(moduleName, dependencyTarget))
                            }
                        }

                        // The main source set has no implicit edge to itself.
                        if (sourceSet.name == "main") {
                            continue
                        }

                        // Every other emitted source set depends on its own module's main at
                        // compile scope: "app.test" gets an edge to "app.main".
                        dependenciesInfo.add(DependencyInfo(
                            moduleName, DependencyInfo.DependencyTarget.Module("$name.main", DependencyInfo.Scope.COMPILE))
                        )
                    }
            }
            // aggregate source set names as a module
            moduleInfos.add(HolderModuleInfo(name, modulePath, submoduleNames.sorted().distinct()))
        }

        // Sorting here and below keeps the output independent of map and plugin iteration order.
        val sortedLibraries = libraries.values.sortedBy { it.name }
        val sortedAarTargets = aarTargets.values.sortedBy { it.name }
        val sortedModules = moduleInfos.sortedBy { it.name }
        // distinct drops repeated edges, such as the same dependency reached through two scopes.
        // sortedBy is stable, so the edges of one module keep the order in which they were added.
        val sortedDependencies = dependenciesInfo.distinct().sortedBy { it.fromModuleName }
        // These project-wide values are computed once after all modules are processed. Each may be
        // null, except where a fallback below supplies a value.
        val jdkInfo = extractJdkInfo(projectRoot, projectRawConfig)
        val sdkInfo = extractSdkInfo(projectRoot, projectRawConfig)
        val projectKotlinInfo = extractProjectKotlinInfo(projectRawConfig, modules)
        val buildInfo = extractBuildInfo(projectRawConfig)
        val lightbuildInfo = extractLightbuildInfo(projectRawConfig)

        return SyncInfo(sortedModules, sortedDependencies, sortedLibraries, sortedAarTargets, jdkInfo, sdkInfo, projectKotlinInfo, buildInfo, lightbuildInfo)
    }

    /**
     * Yields null unless the config has a "lightbuild" map with a non-null "version". A numeric
     * version is turned into text, so 1 gives "1".
     */
    private fun extractLightbuildInfo(projectRawConfig: Map<String, Any>): LightbuildInfo? {
        // Because generic types are erased, this cast only checks that the value is a Map, not the
        // types of its keys and values.
        val lightbuildRaw = projectRawConfig["lightbuild"] as? Map<String, Any?> ?: return null
        val version = lightbuildRaw["version"]?.toString() ?: return null
        return LightbuildInfo(version)
    }

    /**
     * The lookup order is local.properties "jdk.dir", then its "java.home", then the running JVM's
     * java.home. The first one found is used without checking that the directory exists.
     */
    private fun extractJdkInfo(projectRoot: File, projectRawConfig: Map<String, Any>): JdkInfo? {
        val buildRaw = projectRawConfig["build"] as? Map<String, Any?>
        val javaRaw = buildRaw?.get("java") as? Map<String, Any?>
        val jdkVersion = javaRaw?.get("version")?.toString()

        // check local.properties
        val localProps = File(projectRoot, "local.properties")
        if (localProps.exists()) {
            val props = java.util.Properties()
            // Properties.load on a stream reads the file as ISO-8859-1, and use closes the stream
            // even if loading throws.
            localProps.inputStream().use { props.load(it) }
            val jdkDirPath = props.getProperty("jdk.dir") ?: props.getProperty("java.home")
            if (jdkDirPath != null) {
                val jdkDir = File(jdkDirPath)
                // A relative entry such as "jdks/17" is resolved against the project root.
                return JdkInfo(if (jdkDir.isAbsolute) jdkDir else File(projectRoot, jdkDirPath))
            }
        }

        // fall back to the running JVM's java.home
        val javaHome = System.getProperty("java.home")
        // Only reached when local.properties is missing or has neither key, so the IDE falls back
        // to the JVM that runs this code.
        if (javaHome != null) {
            val jdkDir = File(javaHome)
            return JdkInfo(if (jdkDir.isAbsolute) jdkDir else File(projectRoot, javaHome))
        }

        return null
    }

    /**
     * The order is local.properties, then ANDROID_HOME, then per-user default locations. Unlike
     * the later steps, the sdk.dir entry is returned without checking that it exists.
     */
    private fun extractSdkInfo(projectRoot: File, projectRawConfig: Map<String, Any>): SdkInfo? {
        // 1. check local.properties
        val localProps = File(projectRoot, "local.properties")
        if (localProps.exists()) {
            val props = java.util.Properties()
            localProps.inputStream().use { props.load(it) }
            val sdkDirPath = props.getProperty("sdk.dir")
            if (sdkDirPath != null) {
                val sdkDir = File(sdkDirPath)
                // A relative sdk.dir is resolved against the project root, in the same way as the
                // JDK lookup.
                return SdkInfo(if (sdkDir.isAbsolute) sdkDir else File(projectRoot, sdkDirPath))
            }
        }

        // 2. check ANDROID_HOME
        val androidHome = System.getenv("ANDROID_HOME")
        // A set but missing ANDROID_HOME is ignored and the search moves on to the default
        // locations.
        if (androidHome != null) {
            val sdkDir = File(androidHome)
            if (sdkDir.exists()) return SdkInfo(sdkDir)
        }

        // check common OS-specific installation paths
        val userHome = File(System.getProperty("user.home"))
        val standardSdkPaths = listOf(
            "Library/Android/sdk", // macOS
            "AppData/Local/Android/Sdk", // Windows
            "Android/Sdk" // Linux
        )

        // The candidates are tried in list order under the user's home directory, and the first
        // one that exists wins.
        for (relPath in standardSdkPaths) {
            val sdkDir = userHome.resolve(relPath)
            if (sdkDir.exists()) return SdkInfo(sdkDir)
        }

        // With no SDK found, SyncInfo carries a null SDK and nothing is reported.
        return null
    }

    /**
     * Three sources are tried in turn: a resolved stdlib dependency, the presence of any Android
     * plugin, and the "kotlin" config map. Both language and API level are taken from the same
     * value in the first two cases.
     */
    private fun extractProjectKotlinInfo(
        projectRawConfig: Map<String, Any>,
        modules: Map<String, ModuleModel>
    ): KotlinInfo? {
        // 1. Try to resolve dynamically from the global dependencies graph
        val kotlinStdlibDep = modules.values.asSequence()
            .flatMap { it.dependencies.asSequence() }
            .flatMap { it.dependencies.asSequence() }
            .find { it.id == "org.jetbrains.kotlin:kotlin-stdlib" }

        // The first stdlib found wins, in map and scope iteration order. The search matches the
        // bare group:artifact id exactly.
        if (kotlinStdlibDep != null) {
            // Extract the major.minor (e.g. "2.3" out of "2.3.255")
            val resolved = kotlinStdlibDep.resolvedVersion ?: kotlinStdlibDep.requestedVersion
            if (resolved != null) {
                // A version with a single component, such as "2", stays "2", because take(2)
                // returns what is there.
                val majorMinor = resolved.split(".").take(2).joinToString(".")
                return KotlinInfo(majorMinor, majorMinor, "org.jetbrains.kotlin:kotlin-stdlib")
            }
        }

        // 2. If no stdlib dependency was found but the project contains Android modules,
        // assume a fixed Kotlin version.
        val hasAndroidPlugins = modules.values.any { m -> m.plugins.any { it.platform == "android" } }
        // This branch runs before the config is consulted, so in an Android project without a
        // stdlib dependency the "kotlin" map is never read.
        if (hasAndroidPlugins) {
            return KotlinInfo("2.3", "2.3", "org.jetbrains.kotlin:kotlin-stdlib")
        }

        // 3. Fall back to the project's "kotlin" config if present
        val kotlinRaw = projectRawConfig["kotlin"] as? Map<String, Any?> ?: return null
        // Missing levels default separately, so a config giving only apiLevel "1.9" gives language
        // "2.1" and API "1.9". The stdlib value stays null when absent.
        return KotlinInfo(
            kotlinRaw["languageLevel"]?.toString() ?: "2.1",
            kotlinRaw["apiLevel"]?.toString() ?: "2.1",
            kotlinRaw["stdlib"]?.toString()
        )
    }

    /**
     * BuildInfo exists only when "buildBinary" is a String. A missing or non-map
     * "buildEnvironment" becomes an empty environment.
     */
    private fun extractBuildInfo(projectRawConfig: Map<String, Any>): BuildInfo? {
        val buildBinary = projectRawConfig["buildBinary"] as? String ?: return null
        // For example, {B: null, A: 1} is written as A="1", B="".
        val environmentMap = projectRawConfig["buildEnvironment"] as? Map<String, Any?> ?: emptyMap()
        // Sorted so the environment is written in a stable order, each value as text.
        return BuildInfo(File(buildBinary), environmentMap.mapValues { "${it.value ?: ""}" }.toSortedMap())
    }

    /**
     * It returns null only for a JVM plugin with an unknown source-set name, after reporting it.
     * Android source sets and other platforms always get a result.
     */
    private fun createPlatformInfo(plugin: PluginModel, sourceSetName: String, module: ModuleModel, problemReporter: ProblemReporter, target: TargetModel): PlatformInfo? {
        val cfg = module.rawConfig
        val moduleRoot = module.modulePath.toFile()
        val targetName = target.simpleTargetName

        return when (plugin.platform) {
            "android" -> {
                // A missing or non-map "android" block behaves like an empty one, so the namespace
                // becomes "" and derived ids start with a dot, for example ".test".
                val android = cfg["android"] as? Map<String, Any?> ?: emptyMap()
                val namespace = android["namespace"]?.toString() ?: ""

                // compileSdk may be a structured map, absent, or a scalar. A scalar is used as
                // text, so 35 gives "android-35".
                val sdkTargetHash = when (val compileSdkRaw = android["compileSdk"]) {
                    is Map<*, *> -> {
                        val compileSdk = compileSdkRaw as? Map<String, Any?>
                        val version = compileSdk?.get("version") as? Map<String, Any?>
                        val release = version?.get("release") as? Map<String, Any?>

                        val apiLevel = release?.get("apiLevel")?.toString()?.toIntOrNull()
                        val minorApiLevel = release?.get("minorApiLevel")?.toString()?.toIntOrNull()
                        val sdkExtension = release?.get("sdkExtension")?.toString()?.toIntOrNull()
                        val preview = version?.get("preview")?.toString()
                        val canary = version?.get("canary")?.toString()

                        val beta = version?.get("beta") as? Map<String, Any?>
                        val betaApiLevel = beta?.get("apiLevel")?.toString()?.toIntOrNull()
                        val betaMinorApiLevel = beta?.get("minorApiLevel")?.toString()?.toIntOrNull()
                        val betaNumber = beta?.get("betaVersion")?.toString()?.toIntOrNull()

                        // Priority is preview, then canary, then beta, then release apiLevel. A
                        // beta needs both apiLevel and betaVersion, otherwise the release fields
                        // are used.
                        when {
                            !preview.isNullOrEmpty() -> {
                                "android-$preview"
                            }
                            !canary.isNullOrEmpty() -> {
                                "android-canary-$canary"
                            }
                            // For example, beta apiLevel 36 with betaVersion 2 and no minor level
                            // gives "android-36.0-beta2".
                            betaApiLevel != null && betaNumber != null -> {
                                val minor = betaMinorApiLevel ?: 0
                                "android-$betaApiLevel.$minor-beta$betaNumber"
                            }
                            apiLevel != null -> {
                                var hash = "android-$apiLevel"
                                // At level 37 or above, a missing minor level is written as ".0",
                                // so 37 gives "android-37.0", while 34 stays "android-34". Release
                                // 34 with minor 1 and extension 7 gives "android-34.1-ext7".
                                if (apiLevel >= 37 && minorApiLevel == null) {
                                    hash += ".0"
                                } else if (minorApiLevel != null) {
                                    hash += ".$minorApiLevel"
                                }
                                if (sdkExtension != null) {
                                    hash += "-ext$sdkExtension"
                                }
                                hash
                            }
                            else -> {
                                "android-34"
                            }
                        }
                    }
                    // An absent compileSdk gets the same value as a map with no usable version.
                    null -> {
                        "android-34"
                    }
                    else -> {
                        "android-$compileSdkRaw"
                    }
                }

                // It is looked up once and shared by the lazy and the eager views below.
                val classesIntermediate = target.intermediates.find {it.name == "classes"  }
                // library modules require the "classes" intermediate
                val classesDirs by lazy { classesIntermediate!!.relativeLocations.map { it.toFile() } }
                // Test suites accept a missing "classes" intermediate and get an empty list.
                val classesDirsOrEmpty = classesIntermediate?.relativeLocations?.map { it.toFile() } ?: emptyList()

                // the source-set name takes precedence over the plugin type
                when (sourceSetName) {
                    "test" -> AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo(sourceSetName, classesDirsOrEmpty, sdkTargetHash, moduleRoot, targetName)
                    "androidTest" -> {
                        // For example, with no testApplicationId and namespace "com.x", the id is
                        // "com.x.test".
                        val appId = android["testApplicationId"]?.toString() ?: "$namespace.test"
                        AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo(sourceSetName, classesDirsOrEmpty, appId, sdkTargetHash, moduleRoot, targetName)
                    }
                    "testFixtures" -> AndroidPlatformInfo.LibraryModuleInfo("$namespace.testFixtures", emptyList(), sdkTargetHash, moduleRoot, "testFixtures", targetName)
                    else -> {
                        // Only "main" and source sets with no special name reach this branch. The
                        // plugin type then chooses between app, library and test descriptions.
                        when (plugin.type) {
                            "application" -> {
                                // An explicit applicationId overrides the namespace before the
                                // debug suffix is added.
                                var applicationId = android["applicationId"]?.toString() ?: namespace

                                val packaging = android["packaging"] as? Map<String, Any?>
                                val debug = packaging?.get("debug") as? Map<String, Any?>
                                val release = packaging?.get("release") as? Map<String, Any?>
                                val releaseOutput = release?.get("output")?.toString()

                                // A debug profile appends a suffix, ".debug" by default: namespace
                                // "com.x" gives "com.x.debug". An empty configured suffix, or no
                                // debug profile, leaves the id unchanged.
                                val applicationIdSuffix = if (debug != null) debug["applicationIdSuffix"]?.toString() ?: ".debug" else ""
                                applicationId += applicationIdSuffix

                                // This repeats the caller's lookup with the same plugin and source
                                // set, so it finds the same target as the parameter.
                                val target = plugin.targets.find { it.applicableSourceSets.contains(sourceSetName) }

                                // heuristic: a debug packaging profile or a /debug/ segment in the target name
                                val isDebug = when {
                                    debug != null -> true
                                    else -> {
                                        // The regex must match the whole name, and the last part
                                        // may not contain "/". So "app/debug/apk" counts as debug,
                                        // but "app/debug/x/y" does not.
                                        target?.targetName?.let { Regex(".*/debug/[^/]+").matches(it) } == true
                                    }
                                }

                                // A target's own output file, resolved against the module root,
                                // takes precedence. The default paths are used only when the
                                // target gives none.
                                val apkPath = target?.relativeOutputFile?.let { moduleRoot.resolve(it.toFile()) }
                                    ?: when {

                                        isDebug -> moduleRoot.resolve("build/outputs/apk/debug/app-debug.apk")
                                        // An "aab" release output only matters when the build is
                                        // not debug, because isDebug is checked first.
                                        releaseOutput == "aab" -> moduleRoot.resolve("build/outputs/bundle/release/app-release.aab")
                                        else -> moduleRoot.resolve("build/outputs/apk/release/app-release.apk")
                                    }

                                // Source root and assets are fixed to src/main under the module,
                                // whatever the target.
                                AndroidPlatformInfo.AppModuleInfo(
                                    applicationId = applicationId,
                                    root = moduleRoot.resolve("src/main"),
                                    assets = moduleRoot.resolve("src/main/assets"),
                                    apkPath = apkPath,
                                    targetName = targetName,
                                    debuggable = isDebug,
                                    sdkTargetHashString = sdkTargetHash
                                )
                            }
                            "library" -> {
                                // Here classesDirs is evaluated at once, so a library without a
                                // "classes" intermediate fails rather than getting an empty list.
                                AndroidPlatformInfo.LibraryModuleInfo(namespace, classesDirs, sdkTargetHash, moduleRoot, sourceSetName, targetName)
                            }
                            "test" -> {
                                // Test-type plugins take their id from applicationId, not
                                // testApplicationId, and fall back to namespace plus ".test".
                                val appId = android["applicationId"]?.toString() ?: "$namespace.test"
                                AndroidPlatformInfo.TestModuleInfo(targetName, classesDirsOrEmpty, appId, sdkTargetHash, moduleRoot, sourceSetName)
                            }
                            else -> AndroidPlatformInfo.LibraryModuleInfo(namespace, classesDirs, sdkTargetHash, moduleRoot, sourceSetName, targetName)
                        }
                    }
                }
            }

            "jvm" -> when(sourceSetName) {
                "main" -> JvmPlatformInfo.LibraryModuleInfo("main", moduleRoot, targetName)
                "test" -> JvmPlatformInfo.JvmTestSuiteInfo("test", moduleRoot, targetName)
                "testFixtures" -> JvmPlatformInfo.LibraryModuleInfo("testFixtures", moduleRoot, targetName)
                "integrationTest" -> JvmPlatformInfo.JvmTestSuiteInfo("integrationTest", moduleRoot, targetName)

                else -> {
                    // Only main, test, testFixtures and integrationTest are known for JVM plugins.
                    problemReporter.report(
                        "UnknownSourceSetName",
                        Severity.ERROR,
                        "Unknown source set $sourceSetName in plugin ${plugin.platform}:${plugin.type}"
                    )
                    null
                }
            }

            else -> {
                // Fallback to a JVM library module for other platforms
                JvmPlatformInfo.LibraryModuleInfo(module.name, moduleRoot, targetName)
            }
        }
    }

    private fun extractKotlinInfo(rawConfig: Map<String, Any>): KotlinInfo? {
        return null
    }

    /**
     * It keeps the order of the targets given to it and produces one TaskInfo per target, each
     * with the same test flag.
     */
    private fun extractTaskInfo(projectRoot: File, targets: List<TargetModel>, test: Boolean = false): List<TaskInfo> {
        return targets.map { target ->
            val lumeTargetName = convertToLumeTarget(projectRoot, target.targetName)
            // The output file is left relative, as the target reports it, and may be null.
            TaskInfo(lumeTargetName, target.relativeOutputFile?.toFile(), test)
        }
    }

    /**
     * It builds a label from a target path. For example, relative "app/src/foo/bar" gives
     * "//app:src:bar:foo", while "a/b/c" gives "//a:b:c".
     */
    private fun convertToLumeTarget(projectRoot: File, targetName: String): String {
        // turns a target path into a "//"-prefixed, colon-separated label

        // make an absolute path relative to the project root
        val targetFile = File(targetName)
        // Relative names have leading slashes trimmed, so "/app/x" and "app/x" give the same
        // label.
        val relativePath = if (targetFile.isAbsolute) {
            // An absolute path that cannot be made relative to the project root is kept as given.
            // Its leading separator disappears when empty segments are filtered below.
            targetFile.relativeToOrNull(projectRoot)?.path ?: targetName
        } else {
            // remove leading separators
            targetName.trimStart('/', '\\')
        }

        // Both separator styles split segments, and doubled separators leave empty pieces that are
        // dropped.
        val segments = relativePath.split('/', '\\').filter { it.isNotEmpty() }

        // with four or more segments, the last two are swapped
        val finalSegments = if (segments.size >= 4) {
            // Swapping on a copy leaves the segment list from split unchanged.
            val swappedSegments = segments.toMutableList()
            val lastIdx = swappedSegments.size - 1
            val temp = swappedSegments[lastIdx]
            swappedSegments[lastIdx] = swappedSegments[lastIdx - 1]
            swappedSegments[lastIdx - 1] = temp
            swappedSegments
        } else segments

        // An empty path gives just "//".
        return "//" + finalSegments.joinToString(":")
    }

    /**
     * It writes JSON text, not YAML, and replaces any existing file content.
     */
    fun writeToYaml(dump: SyncInfo, outputFile: File) {
        // SyncInfo holds PlatformInfo polymorphically, so every concrete subclass that
        // createPlatformInfo can return must be registered here, or encoding fails for that value.
        val platformInfoModule = SerializersModule {
            polymorphic(PlatformInfo::class) {
                subclass(AndroidPlatformInfo.AppModuleInfo::class, AndroidPlatformInfo.AppModuleInfo.serializer())
                subclass(AndroidPlatformInfo.LibraryModuleInfo::class, AndroidPlatformInfo.LibraryModuleInfo.serializer())
                subclass(AndroidPlatformInfo.TestModuleInfo::class, AndroidPlatformInfo.TestModuleInfo.serializer())
                subclass(AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo::class, AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo.serializer())
                subclass(AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo::class, AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo.serializer())
                subclass(JvmPlatformInfo.AppModuleInfo::class, JvmPlatformInfo.AppModuleInfo.serializer())
                subclass(JvmPlatformInfo.LibraryModuleInfo::class, JvmPlatformInfo.LibraryModuleInfo.serializer())
                subclass(JvmPlatformInfo.JvmTestSuiteInfo::class, JvmPlatformInfo.JvmTestSuiteInfo.serializer())
            }
        }

        // With polymorphic classes, kotlinx.serialization adds a "type" discriminator naming the
        // concrete class to each platform entry.
        val json = Json {
            serializersModule = platformInfoModule
            prettyPrint = true
            // Properties equal to their declared defaults are left out, so the reader must apply
            // the same defaults.
            encodeDefaults = false
        }

        val jsonString = json.encodeToString(SyncInfo.serializer(), dump)
        // writeText uses UTF-8 by default.
        outputFile.writeText(jsonString)
    }
}
