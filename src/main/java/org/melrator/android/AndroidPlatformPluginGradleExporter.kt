/*
 * Turns a project model, its resolved dependency lock and any applied feature plugins into a
 * Groovy Gradle build script for one Android module. `export` builds the text and writes it out.
 * The generator emits blocks in a fixed order: plugins, group/version, the `android` block, a Java
 * toolchain, feature-plugin extensions, dependencies and test-report settings. Helpers get the
 * lock (from the live resolver by reflection, else `resolved.deps` on disk), read the Java version
 * from the root YAML config, and render SDK and signing values. As a side effect it may write a
 * placeholder `AndroidManifest.xml` beside the build file.
 */
package org.melrator.android

import com.android.tools.lightbuild.internal.api.AppliedFeaturePlugin
import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.plugin.FeaturePluginGradleExporter
import com.android.tools.lightbuild.internal.api.plugin.PlatformPluginGradleExporter
import com.android.tools.lightbuild.internal.api.util.LumePaths
import org.melrator.cli.api.GradleExportHelper
import org.melrator.cli.api.LumeDependencyResolver
import org.melrator.cli.api.ModuleLock
import org.melrator.cli.api.YamlParser
import java.io.File

class AndroidPlatformPluginGradleExporter : PlatformPluginGradleExporter {

    /**
     * The file is rewritten only when it is missing or its text differs, so regenerating identical
     * output leaves the existing file and its modification time untouched.
     */
    override fun export(project: Project, file: File) {
        val content = generateAndroidModuleBuildGradle(project, file)
        if (!file.isFile || file.readText() != content) {
            file.writeText(content)
        }
    }

    private fun generateAndroidModuleBuildGradle(project: Project, file: File): String {
        val sb = StringBuilder()
        // The lock is mandatory because the dependencies block and the serialization check read
        // it. If neither the resolver nor `resolved.deps` yields one, generation aborts before
        // anything is written.
        val moduleLock = getModuleLock(project) ?: throw IllegalStateException("Lockfile resolved.deps is required for project ${project.name}")
        val defaultKotlin = project.kotlinVersion
        val hasCompose = hasCompose(project)

        sb.append("plugins {\n")
        // Only these three project types map to an Android Gradle plugin. Any other value throws,
        // so no partial script is produced.
        when (project.type) {
            "application" -> sb.append("    id 'com.android.application'\n")
            "library" -> sb.append("    id 'com.android.library'\n")
            "test" -> sb.append("    id 'com.android.test'\n")
            else -> throw RuntimeException("Unknown Android project type: ${project.type}")
        }
        // Compose and serialization compiler plugins are pinned to the project's Kotlin version.
        if (hasCompose) sb.append(getPluginSpec("org.jetbrains.kotlin.plugin.compose", defaultKotlin))
        if (hasSerialization(project, moduleLock)) sb.append(getPluginSpec("org.jetbrains.kotlin.plugin.serialization", defaultKotlin))
        // Each feature plugin's exporter is looked up by the class name in its metadata, using the
        // plugin's own class loader, and created through a no-arg constructor. A missing class or
        // constructor throws here. The same exporter instances are used again below for the
        // extension hook.
        val featurePluginExporters = project.appliedPlugins
            .filterIsInstance<AppliedFeaturePlugin>()
            .map { featurePlugin ->
                val exporterClass = featurePlugin
                    .plugin
                    .javaClass
                    .classLoader
                    .loadClass(featurePlugin.metadata.gradleModuleExporter)
                exporterClass.getDeclaredConstructor().newInstance() as FeaturePluginGradleExporter
            }
        featurePluginExporters.forEach { featurePluginExporter -> featurePluginExporter.maybeAddGradlePlugins(project, sb) }
        sb.append("}\n\n")

        // Quotes are stripped so the value cannot end the single-quoted Groovy literal early: a
        // group of `"com.example"` becomes `group = 'com.example'`; a blank result emits nothing.
        val groupStr = project.group.replace("\"", "").replace("'", "").trim()
        if (groupStr.isNotEmpty()) sb.append("group = '$groupStr'\n")
        val versionStr = project.unquotedVersion
        if (versionStr.isNotEmpty()) sb.append("version = '$versionStr'\n\n")

        // The whole `android { }` block, including `compileOptions`, appears only when an
        // extension named `android` exists and is an `AndroidConfiguration`.
        val androidConfig = project.extensions.findByName("android") as? AndroidConfiguration
        if (androidConfig != null) {
            sb.append("android {\n")
            val compileSdk = androidConfig.compileSdk
            val namespace = androidConfig.namespace
            val minSdk = androidConfig.minSdk
            val targetSdk = androidConfig.targetSdk
            val applicationId = androidConfig.applicationId
            val versionCode = androidConfig.versionCode
            val versionName = androidConfig.versionName
            val packagingProfiles = androidConfig.packaging

            // `compileSdk` may be a plain Int, where 0 means unset, or a structured configuration.
            // For the structured form the first present value wins, in the order release, preview,
            // canary, beta. Any other type emits nothing.
            if (compileSdk is Int) {
                if (compileSdk != 0) sb.append("    compileSdk $compileSdk\n")
            } else if (compileSdk is CompileSdkConfiguration) {
                val release = compileSdk.release
                val preview = compileSdk.preview
                val canary = compileSdk.canary
                val beta = compileSdk.beta
                if (release != null) {
                    sb.append("    compileSdk {\n")
                    sb.append("        version = release(${release.apiLevel})")
                    // A nested block is opened only for the optional fields. Release 36 with minor
                    // level 1 renders `version = release(36) {`, then `minorApiLevel = 1`, then a
                    // closing brace. Without either optional field the line simply ends.
                    if (release.minorApiLevel != null || release.sdkExtension != null) {
                        sb.append(" {\n")
                        if (release.minorApiLevel != null) sb.append("            minorApiLevel = ${release.minorApiLevel}\n")
                        if (release.sdkExtension != null) sb.append("            sdkExtension = ${release.sdkExtension}\n")
                        sb.append("        }\n")
                    } else {
                        sb.append("\n")
                    }
                    sb.append("    }\n")
                } else if (preview.isNullOrEmpty().not()) {
                    sb.append("    compileSdk {\n")
                    sb.append("        version = preview(\"$preview\")\n")
                    sb.append("    }\n")
                } else if (canary.isNullOrEmpty().not()) {
                    sb.append("    compileSdk {\n")
                    sb.append("        version = canary(\"$canary\")\n")
                    sb.append("    }\n")
                } else if (beta != null) {
                    sb.append("    compileSdk {\n")
                    sb.append("        version = beta(${beta.apiLevel})")
                    if (beta.minorApiLevel != null || beta.betaVersion != null) {
                        sb.append(" {\n")
                        if (beta.minorApiLevel != null) sb.append("            minorApiLevel = ${beta.minorApiLevel}\n")
                        if (beta.betaVersion != null) sb.append("            betaVersion = ${beta.betaVersion}\n")
                        sb.append("        }\n")
                    } else {
                        sb.append("\n")
                    }
                    sb.append("    }\n")
                }
            }

            if (namespace.isNotEmpty()) sb.append("    namespace '$namespace'\n")

            // Test modules point at the tested module. Its path is converted with
            // `LumePaths.toGradlePath`, just as project dependencies are converted below.
            if (project.type == "test" && androidConfig is TestModuleConfiguration && androidConfig.testedTarget.isNotEmpty()) {
                sb.append("    targetProjectPath '${LumePaths.toGradlePath(androidConfig.testedTarget)}'\n")
            }

            sb.append("    buildFeatures {\n")
            // `buildConfig` is always switched off; `compose` is added only when a main compile
            // dependency id contains "compose".
            sb.append("        buildConfig = false\n")
            if (hasCompose) sb.append("        compose = true\n")
            sb.append("    }\n")

            // One signing config is emitted per packaging profile that has signing data, named
            // after the profile key. The `signingConfig` references in `buildTypes` use the same
            // key.
            if (packagingProfiles.values.any { it.signing != null }) {
                sb.append("    signingConfigs {\n")
                packagingProfiles.forEach { (profileName, profile) ->
                    val s = profile.signing
                    if (s != null) {
                        sb.append("        $profileName {\n")
                        if (s.storeFile != null) {
                            val storeFile = s.storeFile!!
                            // A home-relative path keeps its leading slash: `~/keys/app.jks`
                            // becomes `System.getProperty('user.home') + '/keys/app.jks'`. Other
                            // paths go through `transformEnv`, so a `${VAR}` path is read from the
                            // environment.
                            val resolvedStoreFile = if (storeFile.startsWith("~/")) {
                                "System.getProperty('user.home') + " + "'" + storeFile.substring(1) + "'"
                            } else transformEnv(storeFile)
                            sb.append("            storeFile file($resolvedStoreFile)\n")
                        }
                        if (s.storePassword != null) sb.append("            storePassword ${transformEnv(s.storePassword)}\n")
                        if (s.keyAlias != null) sb.append("            keyAlias ${transformEnv(s.keyAlias)}\n")
                        if (s.keyPassword != null) sb.append("            keyPassword ${transformEnv(s.keyPassword)}\n")
                        sb.append("        }\n")
                    }
                }
                sb.append("    }\n")
            }

            sb.append("    defaultConfig {\n")
            // `applicationId` is written only for application and test modules, and only when
            // non-empty.
            if ((project.type == "application" || project.type == "test") && applicationId.isNotEmpty()) {
                sb.append("        applicationId '$applicationId'\n")
            }

            generateDslForSdk(sb, "minSdk", minSdk)
            generateDslForSdk(sb, "targetSdk", targetSdk)

            if (versionCode != 0) sb.append("        versionCode $versionCode\n")
            if (versionName.isNotEmpty()) sb.append("        versionName '$versionName'\n")
            // The instrumentation runner comes from the first test suite named `androidTest`;
            // without one, no runner line is written.
            val androidTestSuite = project.testSuites.values.firstOrNull { it.name == "androidTest" }
            val runner = androidTestSuite?.runner
            if (runner != null) sb.append("        testInstrumentationRunner '$runner'\n")
            sb.append("    }\n")
            
            // Build types are generated only for application and test modules. Each packaging
            // profile becomes a build type, and `dev` is renamed `debug`, which also gets the
            // `.debug` id and `-debug` name suffixes. With no profiles, an empty `release` block
            // is emitted.
            if (project.type == "application" || project.type == "test") {
                sb.append("    buildTypes {\n")
                if (packagingProfiles.isNotEmpty()) {
                    packagingProfiles.forEach { (profileName, p) ->
                        val outputName = if (profileName == "dev") "debug" else profileName
                        sb.append("        $outputName {\n")
                        if (outputName == "debug" && (project.type == "application" || project.type == "test")) {
                            sb.append("            applicationIdSuffix '.debug'\n")
                            sb.append("            versionNameSuffix '-debug'\n")
                        }
                        sb.append("            debuggable ${p.debuggable}\n")
                        val opt = p.optimization
                        if (opt.enable) {
                            sb.append("            optimization {\n")
                            sb.append("                enable = true\n")
                            val kr = opt.keepRules
                            if (kr != null) {
                                sb.append("                keepRules {\n")
                                sb.append("                    includeDefault = ${kr.includeDefault}\n")
                                kr.ignoreFrom.forEach { sb.append("                    ignoreFrom '$it'\n") }
                                sb.append("                }\n")
                            }
                            sb.append("            }\n")
                        }
                        // The reference uses the original profile key, not the renamed output
                        // name, because the signing configs above were named by that key. A `dev`
                        // profile becomes build type `debug` with `signingConfig =
                        // signingConfigs.dev`.
                        if (p.signing != null) sb.append("            signingConfig = signingConfigs.${profileName}\n")
                        sb.append("        }\n")
                    }
                } else {
                    sb.append("        release {\n")
                    sb.append("        }\n")
                }
                sb.append("    }\n")
            }

            // Handle Android Manifests
            val mainManifest = File(project.projectDir, "src/main/AndroidManifest.xml")
            // A manifest is generated only when `src/main/AndroidManifest.xml` is absent. It is
            // written into the directory that holds the build file being exported.
            val needsGeneratedManifest = !mainManifest.exists()
            val hasUnitTestSources = project.testSuites.isNotEmpty()

            // With test suites but an existing manifest, this emits an empty `sourceSets { }`
            // block.
            if (needsGeneratedManifest || hasUnitTestSources) {

                val cleanName = LumePaths.toFileSystemPath(project)

                if (needsGeneratedManifest) {
                    // We generate in the same directory as build.gradle (which is projectExportDir)
                    val projectExportDir = file.parentFile
                    File(projectExportDir, "AndroidManifest.xml").writeText(
                        """<?xml version="1.0" encoding="utf-8"?>
                        |<manifest xmlns:android="http://schemas.android.com/apk/res/android">
                        |</manifest>""".trimMargin()
                    )
                }

                sb.append("    sourceSets {\n")
                if (needsGeneratedManifest) {
                    sb.append("        main {\n")
                    // The manifest is referenced by a relative path built from
                    // `LumePaths.toFileSystemPath(project)`. It only finds the file written above
                    // if that path resolves to the build file's directory.
                    sb.append("            manifest.srcFile '../.lightbuild/gradle/$cleanName/AndroidManifest.xml'\n")
                    sb.append("        }\n")
                }
                sb.append("    }\n")
            }

            // For application modules the main Java and Kotlin source directories are cleared.
            // Every source kind of `debug` is cleared, and `release` too for application and
            // library modules. Test modules keep their `release` set as is.
            sb.append("    sourceSets {\n")
            if (project.type == "application") {
                sb.append("        main {\n")
                sb.append("            java.directories.clear()\n")
                sb.append("            kotlin.directories.clear()\n")
                sb.append("        }\n")
            }
            sb.append("        debug {\n")
            sb.append("            aidl.directories.clear()\n")
            sb.append("            assets.directories.clear()\n")
            sb.append("            baselineProfiles.directories.clear()\n")
            sb.append("            java.directories.clear()\n")
            sb.append("            jniLibs.directories.clear()\n")
            sb.append("            kotlin.directories.clear()\n")
            sb.append("            mlModels.directories.clear()\n")
            sb.append("            renderscript.directories.clear()\n")
            sb.append("            res.directories.clear()\n")
            sb.append("            resources.directories.clear()\n")
            sb.append("            shaders.directories.clear()\n")
            sb.append("        }\n")
            if (project.type == "application" || project.type == "library") {
                sb.append("        release {\n")
                sb.append("            aidl.directories.clear()\n")
                sb.append("            assets.directories.clear()\n")
                sb.append("            baselineProfiles.directories.clear()\n")
                sb.append("            java.directories.clear()\n")
                sb.append("            jniLibs.directories.clear()\n")
                sb.append("            kotlin.directories.clear()\n")
                sb.append("            mlModels.directories.clear()\n")
                sb.append("            renderscript.directories.clear()\n")
                sb.append("            res.directories.clear()\n")
                sb.append("            resources.directories.clear()\n")
                sb.append("            shaders.directories.clear()\n")
                sb.append("        }\n")
            }
            sb.append("    }\n")

            val jvmTargetInt = project.jvmTarget
            // Java 8 and below use the `1_x` naming: 8 gives `VERSION_1_8`, while 17 gives
            // `VERSION_17`.
            val jvmTarget = if (jvmTargetInt <= 8) "1_$jvmTargetInt" else "$jvmTargetInt"
            sb.append("    compileOptions {\n")
            sb.append("        sourceCompatibility JavaVersion.VERSION_$jvmTarget\n")
            sb.append("        targetCompatibility JavaVersion.VERSION_$jvmTarget\n")
            sb.append("    }\n")
            sb.append("}\n\n")
        }

        // The toolchain block is written only when the root project's YAML config names a Java
        // version. It is emitted whether or not an `android` block was.
        val javaVersion = getJavaVersion(project)
        if (javaVersion != null) {
            sb.append("java {\n")
            sb.append("    toolchain {\n")
            sb.append("        languageVersion = JavaLanguageVersion.of($javaVersion)\n")
            sb.append("    }\n")
            sb.append("}\n\n")
        }

        // Extension hooks run after the Android and Java blocks and before dependencies, in the
        // same order as the plugin hooks.
        featurePluginExporters.forEach { featurePluginExporter -> featurePluginExporter.maybeAddGradleExtension(project, sb) }

        // The block is omitted entirely when the lock lists no source sets.
        if (moduleLock.sourceSets.isNotEmpty()) {
            sb.append("dependencies {\n")
            generateDependencies(sb, moduleLock, project)
            sb.append("}\n\n")
        }

        // JUnit XML reports are always enabled and written to `build/test-results` under the
        // Gradle project directory.
        sb.append("tasks.withType(Test).configureEach {\n")
        sb.append("    reports.junitXml.required = true\n")
        sb.append("    reports.junitXml.outputLocation = file(\"\${project.projectDir}/build/test-results\")\n")
        sb.append("}\n\n")

        return sb.toString()
    }

    /**
     * Walks up to the root project and reads `build.java.version` from its
     * `project.lightbuild.yaml`. One layer of double or single quotes is removed, so `"17"` yields
     * `17`. A missing file, a missing key or any parse error returns null.
     */
    private fun getJavaVersion(project: Project): String? {
        var p: Project = project
        while (p.parent != null) p = p.parent!!
        val configFile = File(p.projectDir, "project.lightbuild.yaml")
        if (configFile.isFile) {
            try {
                val config = YamlParser.parseGeneric(configFile)
                @Suppress("UNCHECKED_CAST")
                val build = config["build"] as? Map<String, Any>
                @Suppress("UNCHECKED_CAST")
                val java = build?.get("java") as? Map<String, Any>
                return java?.get("version")?.toString()?.removeSurrounding("\"")?.removeSurrounding("'")
            } catch (e: Exception) {
            }
        }
        return null
    }

    /**
     * With `apply` false the spec gets ` apply false`, declaring the plugin without applying it;
     * the callers here use the default.
     */
    private fun getPluginSpec(id: String, defaultVersion: String, apply: Boolean = true): String {
        val applyStr = if (apply) "" else " apply false"
        return "    id '$id' version '$defaultVersion'$applyStr\n"
    }

    /**
     * Matches by substring on dependency ids: first across all declared dependencies of every
     * source set, then across the lock's dependencies. The lock is reloaded when none is passed.
     */
    private fun hasSerialization(project: Project, moduleLock: ModuleLock? = null): Boolean {
        // Check project dependencies first
        if (project.dependencies.values.flatten().any { it.id.contains("kotlinx-serialization") }) return true
        // Check lockfile
        val deps = (moduleLock ?: getModuleLock(project))?.dependencies
        return if (deps != null) deps.any { it.id.contains("kotlinx-serialization") } else false
    }

    /**
     * Only compile dependencies of the `main` set count; any id containing "compose" enables
     * Compose.
     */
    private fun hasCompose(project: Project): Boolean {
        val mainDeps = project.dependencies["main"]?.filter { it.compile } ?: emptyList()
        return mainDeps.any { it.id.contains("compose") }
    }

    /**
     * Resolver methods are found by name on the runtime class, so project types without them just
     * fall through. Any reflection failure, an uninitialized resolver or a null lock leads to
     * reading `resolved.deps` from the project directory. A parse failure there returns null.
     */
    private fun getModuleLock(project: Project): ModuleLock? {
        try {
            val isResolverInitialized = project.javaClass.methods.find { it.name == "isDependencyResolverInitialized" }?.invoke(project) as? Boolean ?: false
            if (isResolverInitialized) {
                val resolver = project.javaClass.methods.find { it.name == "getDependencyResolver" }?.invoke(project) as? LumeDependencyResolver
                if (resolver != null) {
                    val lock = resolver.moduleLock
                    if (lock != null) return lock
                }
            }
        } catch (e: Exception) {
            // Fallback to disk
        }

        val lockFile = File(project.projectDir, "resolved.deps")
        if (lockFile.exists()) {
            try {
                return YamlParser.parseLockfile(lockFile, DefaultProblemReporter())
            } catch (e: Exception) {
                // Ignore
            }
        }
        return null
    }

    /**
     * Each dependency in each lock source set becomes one line. Module dependencies become
     * `project(...)`, optionally wrapped in `testFixtures`. Id dependencies are matched to their
     * full lock entry by id, and one without an entry is skipped. The `seen` set drops repeats of
     * the same scope and line.
     */
    private fun generateDependencies(sb: StringBuilder, moduleLock: ModuleLock, project: Project) {
        val depMap = moduleLock.dependencies.associateBy { it.id }
        val seen = mutableSetOf<String>()
        moduleLock.sourceSets.forEach { (sourceSet, deps) ->
            deps.forEach { dep ->
                val scope = GradleExportHelper.mapToGradleScope(sourceSet, dep)
                val line = when {
                    dep.module != null -> {
                        val (isFixtures, cleanName) = GradleExportHelper.parseTestFixtures(dep.module)
                        val gradlePath = LumePaths.toGradlePath(cleanName)
                        if (isFixtures) "    $scope testFixtures(project('$gradlePath'))"
                        else "    $scope project('$gradlePath')"
                    }
                    dep.id != null -> {
                        val (isFixtures, cleanId) = GradleExportHelper.parseTestFixtures(dep.id)
                        val depDef = depMap[dep.id] ?: return@forEach
                        // The version falls back from resolved to requested to the literal
                        // `unspecified`.
                        val version = depDef.resolvedVersion ?: depDef.requestedVersion ?: "unspecified"
                        // The last colon segment is replaced by the chosen version: an id like
                        // `androidx.core:core-ktx:1.12.0` resolved to 1.13.1 gives
                        // `androidx.core:core-ktx:1.13.1`.
                        val groupAndArtifact = cleanId.substringBeforeLast(":")
                        val coord = "$groupAndArtifact:${version}"
                        if (depDef.isPlatform) "    $scope platform('$coord')"
                        else if (isFixtures) "    $scope testFixtures('$coord')"
                        else "    $scope('$coord') { transitive = false }"
                    }
                    else -> null
                }
                if (line != null && seen.add("$scope:$line")) {
                    sb.append(line).append("\n")
                }
            }
        }
    }

    /**
     * `${STORE_PASS}` becomes `System.getenv('STORE_PASS')`, other text becomes a single-quoted
     * literal, and null becomes the Groovy `null`.
     */
    private fun transformEnv(v: String?): String {
        if (v == null) return "null"
        if (v.startsWith("\${") && v.endsWith("}")) {
            val name = v.substring(2, v.length - 1)
            return "System.getenv('$name')"
        }
        return "'$v'"
    }

    /**
     * An Int of 0 emits nothing, as does an unknown type. For the structured min and target
     * configurations, release takes precedence over preview, and neither present emits nothing.
     */
    private fun generateDslForSdk(sb: StringBuilder, name: String, sdk: Any?) {
        when (sdk) {
            is Int -> {
                if (sdk != 0) sb.append("        $name $sdk\n")
            }
            is MinSdkConfiguration -> {
                if (sdk.release != null) {
                    sb.append("        $name {\n")
                    sb.append("            version = release(${sdk.release!!.apiLevel})\n")
                    sb.append("        }\n")
                } else if (sdk.preview != null) {
                    sb.append("        $name {\n")
                    sb.append("            version = preview(\"${sdk.preview}\")\n")
                    sb.append("        }\n")
                }
            }
            is TargetSdkConfiguration -> {
                if (sdk.release != null) {
                    sb.append("        $name {\n")
                    sb.append("            version = release(${sdk.release!!.apiLevel})\n")
                    sb.append("        }\n")
                } else if (sdk.preview != null) {
                    sb.append("        $name {\n")
                    sb.append("            version = preview(\"${sdk.preview}\")\n")
                    sb.append("        }\n")
                }
            }
        }
    }
}
