/*
 * Turns an Android capability manifest into delegating tasks and named targets, where each local
 * task hands its work to a Gradle task in the same project path. initialize must run first: it
 * creates the "android" extension, fills it from the raw "android" map and registers build-type
 * fallbacks for its packaging keys. apply then goes through three phases. It registers assemble
 * tasks and build targets for the implicit packagings of the main target, then build and test
 * tasks and targets for each test target, and finally one build<Type> task per packaging entry
 * found on the extension.
 */
package org.melrator.android

import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.RegisteredTarget
import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.Plugin
import com.android.tools.lightbuild.internal.api.plugin.toCamelCase
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.android.tools.lightbuild.private_.api.plugin.GradleDelegatingTask
import com.android.tools.lightbuild.private_.api.plugin.GradleDelegatingTestTask
import com.android.tools.lightbuild.private_.api.plugin.configureDelegation
import java.util.logging.Logger

/**
 * Base class for all Android plugins.
 */
abstract class BaseAndroidPlugin(
    private val pluginName: String,
) : Plugin {
    private val logger = Logger.getLogger(this::class.java.name)

    /**
     * Gives the Gradle task prefix for an output name; apply joins it with the packaging name
     * through toCamelCase to form the delegated Gradle task name.
     */
    abstract fun getGradleTaskNameForTarget(targetName: String): String

    /**
     * Class handed to extensions.create; initialize casts the created object to AndroidExtension,
     * so an override must name AndroidExtension or a subclass of it.
     */
    open val extensionClass: Class<out AndroidConfiguration> get() = AndroidExtension::class.java

    override fun initialize(
        project: Project,
        metadata: CapabilityType,
        rawConfig: Map<String, Any>,
    ) {
        // Create Android extension
        val extension = project.extensions.create("android", extensionClass) as AndroidExtension
        
        // Configure from the raw `android` config
        @Suppress("UNCHECKED_CAST")
        val androidConfig = rawConfig["android"] as? Map<String, Any>
        // A missing "android" key or a value that is not a map gives null, and the extension then
        // keeps its defaults.
        if (androidConfig != null) {
            extension.configure(androidConfig)
        }
        
        // Register fallbacks for the build types used in Android config
        // Every packaging key on the extension gets a fallback, whether or not it came from the
        // raw config.
        project.registerBuildTypeFallbacks(extension.packaging.keys)
    }

    /**
     * Relies on initialize having created the "android" extension; without it, only the last phase
     * is skipped.
     */
    override fun apply(
        project: Project,
        metadata: CapabilityType,
    ) {
        // Pick up custom Gradle wrapper path if provided via system property
        val customGradlewPath = System.getProperty("custom.gradlew.path")

        // Create target-to-Gradle-task delegations
        // Use Gradle path format (e.g. :hello-world:)
        val gradlePath = LumePaths.toGradlePath(project.targetPath)
        // Gives the prefix for Gradle task paths, for example ":" stays ":" for the root, and
        // ":app" becomes ":app:" so that ":app:assembleDebug" can be formed.
        val projectPathInTaskNaming = if (gradlePath == ":") ":" else "$gradlePath:"

        val mainTarget = metadata.targets["main"]
        // A missing "main" target, or one marked as a test, produces no assemble tasks and no main
        // build targets.
        if (mainTarget != null && !mainTarget.isTest) {
            for ((outputName, output) in mainTarget.outputs) {
                for ((packagingName, packaging) in mainTarget.packaging) {
                    // Only implicit packagings get a task and targets; each output × implicit
                    // packaging pair gets exactly one.
                    if (!packaging.isImplicit) continue

                    val taskName =
                        listOf(
                            "assemble",
                            "main",
                            outputName,
                            packagingName,
                        ).toCamelCase()
                    // The task is registered under the bare name, while the registered target
                    // refers to it by this project-qualified name.
                    val fullTaskName = projectPathInTaskNaming + taskName

                    val gradleTaskName =
                        listOf(
                            getGradleTaskNameForTarget(outputName),
                            packagingName,
                        ).toCamelCase()
                    val fullGradleTaskName = projectPathInTaskNaming + gradleTaskName

                    // Register synthetic task that delegates to Gradle
                    project.tasks.register(taskName, GradleDelegatingTask::class.java) { task ->
                        task.configureDelegation(project, fullGradleTaskName, customGradlewPath)
                    }

                    // Register the target with outputs
                    val outputLocation = mainTarget.outputLocation
                    // Artifact name, output location, output and packaging names together
                    // determine the single output path recorded on the target.
                    val artifactName = LumePaths.getSafeArtifactName(project)
                    val outputFilePath =
                        LumePaths.getOutputFilePath(
                            outputLocation,
                            outputName,
                            packagingName,
                            artifactName,
                            output.extensionName ?: "",
                        )

                    // For example packaging "debug" with output "apk" and no description gives
                    // "Debug apk".
                    val packagingDesc = packagingName.replaceFirstChar { it.uppercaseChar() }
                    val targetDesc = "$packagingDesc ${output.description ?: outputName}"

                    val registeredTarget =
                        RegisteredTarget(
                            project = project,
                            targetManifest = mainTarget,
                            taskName = fullTaskName,
                            outputs = listOf(outputFilePath),
                            description = targetDesc,
                        )

                    // Register with the target manager for various ways of referencing
                    if (outputName == packaging.defaultOutput) {
                        // e.g. :project:main:apk
                        project.targetManager.registerTarget("${project.targetPath}:main:$outputName", "build", registeredTarget)
                        // The same RegisteredTarget can end up under as many as three names: the
                        // bare project path, ":main:<output>" and ":main:<output>:<packaging>".
                        if (packaging.isDefault) {
                            // Register as default packaging target
                            // e.g. :project
                            project.targetManager.registerTarget(project.targetPath, "build", registeredTarget)
                        }
                    }

                    // Fully qualified name
                    // e.g. :project:main:apk:debug
                    project.targetManager.registerTarget("${project.targetPath}:main:$outputName:$packagingName", "build", registeredTarget)
                }
            }
        }

        // Register test targets
        for ((targetName, tManifest) in metadata.targets) {
            // getGradleTaskName accepts only "main", "test" and "androidTest", so any other test
            // target name throws IllegalArgumentException here.
            if (tManifest.isTest) {
                // Test target
                val gradleTaskName = getGradleTaskName("build", targetName)
                val fullGradleBuildTaskName = projectPathInTaskNaming + gradleTaskName
                // This task takes the Gradle task name itself, such as "assembleAndroidTest" for
                // androidTest, rather than a camel-cased local name.
                project.tasks.register(gradleTaskName, GradleDelegatingTask::class.java) { task ->
                    task.configureDelegation(project, fullGradleBuildTaskName, customGradlewPath)
                }

                val targetDescription = tManifest.description ?: targetName
                val outputList = mutableListOf<String>()
                for ((name, output) in tManifest.outputs) {
                    // The "xml" output holds the test results and is handled below for the test
                    // command, not listed as a build output.
                    if (name == "xml") continue
                    // Uses the first packaging key, or "debug" when the target declares none.
                    val packagingName = tManifest.packaging.keys.firstOrNull() ?: "debug"
                    val outputLocation = output.outputLocation ?: tManifest.outputLocation
                    // Outputs whose location, after falling back to the target's location, is
                    // empty are left out, so outputList can be empty.
                    if (outputLocation.isNotEmpty()) {
                        val artifactName = LumePaths.getSafeArtifactName(project)
                        val outputFilePath =
                            LumePaths.getOutputFilePath(
                                outputLocation,
                                name,
                                packagingName,
                                artifactName,
                                output.extensionName ?: "",
                            )
                        outputList += outputFilePath
                    }
                }

                // Register build target
                // e.g. :project:instrumentation
                project.targetManager.registerTarget(
                    "${project.targetPath}:$targetName",
                    "build",
                    RegisteredTarget(
                        project = project,
                        targetManifest = tManifest,
                        taskName = fullGradleBuildTaskName,
                        outputs = outputList,
                        description = "Build $targetDescription",
                    ),
                )

                val gradleTestTaskName = getGradleTaskName("test", targetName)
                val fullGradleTestTaskName = projectPathInTaskNaming + gradleTestTaskName
                // A test target without an "xml" output, or one whose "xml" output has no
                // outputLocation, fails with IllegalStateException.
                val outputXmlDef = tManifest.outputs["xml"]
                    ?: error("Test target `$targetName` must have an `xml` output for test-result.xml location")
                val outputXmlLocation = outputXmlDef.outputLocation ?: error("Test target `$targetName:xml` must have an `outputLocation` attribute for test targets")
                val outputXmlFile = project.buildDir.resolve(outputXmlLocation)
                project.tasks.register(gradleTestTaskName, GradleDelegatingTestTask::class.java) { task ->
                    task.configureDelegation(project, fullGradleTestTaskName, customGradlewPath)
                    // The xml location is resolved against the project directory here, while the
                    // raw results path below is resolved against the build directory.
                    task.setOutputDir(project.projectDir.resolve(outputXmlLocation))
                    val rawTestResultsIntermediate = tManifest.intermediates["rawTestResults"] ?: error("Test target `$targetName` must have a `rawTestResults` intermediate defined")
                    // Only the first location of the "rawTestResults" intermediate is used; an
                    // intermediate that is missing or has no locations raises an error.
                    task.setTestResultsDir(project.buildDir.resolve(rawTestResultsIntermediate.locations.firstOrNull() ?: error("Test target `$targetName:rawTestResults` must have at least one location")))
                    task.useTeamCityOutput = true
                }

                // Register test target
                // e.g. :project:instrumentation
                project.targetManager.registerTarget(
                    "${project.targetPath}:$targetName",
                    "test",
                    RegisteredTarget(
                        project = project,
                        targetManifest = tManifest,
                        taskName = fullGradleTestTaskName,
                        outputs = listOf(outputXmlLocation),
                        description = "Run $targetDescription",
                    ),
                )
            }
        }

        // Android-specific build types
        val androidExt = project.extensions.findByName("android") as? AndroidExtension
        // If no extension named "android" is found, or it is not an AndroidExtension, no
        // build-type tasks are registered.
        if (androidExt != null) {
            val packaging = androidExt.packaging
            for ((buildTypeName, profile) in packaging) {
                // The main target's packaging of the same name supplies the default output;
                // without it the default is "apk", and profile.output overrides both.
                val defaultPkg = mainTarget?.packaging?.get(buildTypeName)
                val pkgDefaultOutput = defaultPkg?.defaultOutput ?: "apk"
                val outputForBuildType = profile.output ?: pkgDefaultOutput
                // For example "release" with output "aab" gives "bundleRelease" as the Gradle task
                // and "buildRelease" as the local task, while "apk" gives "assembleRelease".
                val prefix = if (outputForBuildType == "aab" || outputForBuildType == "bundle") "bundle" else "assemble"

                val gradleTaskName = "$prefix${buildTypeName.replaceFirstChar { it.uppercase() }}"
                val fullGradleTaskName = projectPathInTaskNaming + gradleTaskName

                val taskName = "build${buildTypeName.replaceFirstChar { it.uppercase() }}"

                // Register synthetic task that delegates to Gradle
                project.tasks.register(taskName, GradleDelegatingTask::class.java) { task ->
                    task.configureDelegation(project, fullGradleTaskName, customGradlewPath)
                }
            }
        }
    }

    /**
     * Maps a command and a target name to the fixed Gradle task name, for example ("build",
     * "test") gives "assembleUnitTest"; any other command or target name throws
     * IllegalArgumentException.
     */
    private fun getGradleTaskName(
        command: String,
        targetName: String,
    ): String {
        return when (targetName) {
            "main" ->
                when (command) {
                    "build" -> "assemble"
                    "test" -> "connectedAndroidTest"
                    else -> throw IllegalArgumentException("Unknown command `$command` for target $targetName")
                }
            "test" ->
                when (command) {
                    "build" -> "assembleUnitTest"
                    "test" -> "test"
                    else -> throw IllegalArgumentException("Unknown command `$command` for target $targetName")
                }
            "androidTest" ->
                when (command) {
                    "build" -> "assembleAndroidTest"
                    "test" -> "connectedAndroidTest"
                    else -> throw IllegalArgumentException("Unknown command `$command` for target $targetName")
                }
            else -> throw IllegalArgumentException("Unknown android target name $targetName")
        }
    }
}
