/*
 * Maps Kotlin build and test commands onto Gradle by registering GradleDelegatingTask tasks and
 * binding them to target paths and command names through the project's target manager. initialize
 * only creates the kotlin extension, while apply registers the tasks. For the main target, apply
 * walks every output against every implicit packaging and registers one assemble-delegating task
 * per pair under up to three target paths. It then registers fixed tasks for test compilation,
 * test runs and test fixtures, which needs a test target to exist.
 */
package org.melrator.kotlin

import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.RegisteredTarget
import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.Plugin
import com.android.tools.lightbuild.internal.api.plugin.toCamelCase
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.android.tools.lightbuild.private_.api.plugin.GradleDelegatingTask
import com.android.tools.lightbuild.private_.api.plugin.configureDelegation
import java.util.logging.Level
import java.util.logging.Logger

/**
 * A [Plugin] implementation for basic Kotlin.
 */
open class KotlinPlugin : Plugin {
  private val logger = Logger.getLogger(KotlinPlugin::class.java.name)

  /**
   * Creates the extension named kotlin, constructed with the project as its argument.
   */
  override fun initialize(
    project: Project,
    metadata: CapabilityType,
    rawConfig: Map<String, Any>
  ) {
    // Register the "kotlin" extension block on the project.
    project.extensions.create(
      "kotlin",
      DefaultKotlinExtension::class.java,
      project
    )
  }

  /**
   * A missing main target is skipped silently, but a missing test target throws at the !! below,
   * after any main registrations have already been made.
   */
  override fun apply(project: Project, metadata: CapabilityType) {
    logger.log(Level.FINE, "Applying KotlinPlugin to {0}", project.name)

    // Build up the mapping of assemble tasks -> Gradle modules/tasks.
    val customGradlewPath: String? = null

    /*
     * For each output and implicit packaging of the main target:
     *
     * 1. Registers the :assemble subtarget commands.
     * 2. Configures the Gradle tasks that implement the Lume subtarget commands.
     */
    metadata.targets["main"]?.let { mainTarget ->
      mainTarget.outputs.forEach { (outputName, output) ->
        mainTarget.packaging.forEach { (packagingName, packaging) ->
          if (!packaging.isImplicit) return@forEach

          // The name combines assemble, main, the output name and the packaging name via
          // toCamelCase, so each implicit packaging of each output gets its own local task.
          val taskName =
            listOf("assemble", "main", outputName, packagingName).toCamelCase()
          // Every pair delegates to the same Gradle assemble task; only the local task name and
          // the registered output path vary per pair.
          val assembleGradleTaskName = "assemble"
          project.tasks.register(taskName, GradleDelegatingTask::class.java) {
            it.configureDelegation(
              project,
              assembleGradleTaskName,
              customGradlewPath
            )
          }

          // Register this subtarget.
          if (outputName == packaging.defaultOutput) {
            // This output is the default output of this packaging.
            project.targetManager.registerTarget(
              "${project.targetPath}:main:$outputName",
              "build",
              RegisteredTarget(
                project,
                mainTarget,
                taskName,
                listOf(
                  LumePaths.getOutputFilePath(
                    mainTarget.outputLocation,
                    outputName,
                    packagingName,
                    LumePaths.getSafeArtifactName(project),
                    output.extensionName.orEmpty()
                  )
                ),
                description = "$outputName output for $packagingName packaging"
              )
            )
            // Example: if an implicit packaging release has defaultOutput jar and isDefault set,
            // the jar/release pair registers at <targetPath>:main:jar, at the bare project path
            // and at <targetPath>:main:jar:release, all with the same task and output file.
            if (packaging.isDefault) {
              // This output+packaging pair is the default overall for the project.
              project.targetManager.registerTarget(
                project.targetPath,
                "build",
                RegisteredTarget(
                  project,
                  mainTarget,
                  taskName,
                  listOf(
                    LumePaths.getOutputFilePath(
                      mainTarget.outputLocation,
                      outputName,
                      packagingName,
                      LumePaths.getSafeArtifactName(project),
                      output.extensionName.orEmpty()
                    )
                  ),
                  description = "$outputName output for $packagingName packaging"
                )
              )
            }
          }
          // Registered for every implicit pair regardless of defaults, so each output/packaging
          // combination stays addressable by its full path.
          project.targetManager.registerTarget(
            "${project.targetPath}:main:$outputName:$packagingName",
            "build",
            RegisteredTarget(
              project,
              mainTarget,
              taskName,
              listOf(
                LumePaths.getOutputFilePath(
                  mainTarget.outputLocation,
                  outputName,
                  packagingName,
                  LumePaths.getSafeArtifactName(project),
                  output.extensionName.orEmpty()
                )
              ),
              description = "$outputName output for $packagingName packaging"
            )
          )
        }
      }
    }

    // Build up the mapping of :assemble test tasks -> Gradle modules/tasks.
    val testTarget = metadata.targets["test"]!!
    val unitTestAssembleGradleTaskName =
      "testClasses" // testClasses matches "assemble" on a JVM target.
    // Here the local task shares its name with the Gradle task it delegates to, unlike the
    // gradleTest and gradleRun tasks.
    project.tasks.register(
      unitTestAssembleGradleTaskName,
      GradleDelegatingTask::class.java
    ) {
      it.configureDelegation(
        project, unitTestAssembleGradleTaskName, customGradlewPath
      )
    }
    // The test path gets two commands: build here and test below, each bound to a different local
    // task.
    project.targetManager.registerTarget(
      "${project.targetPath}:test",
      "build",
      RegisteredTarget(
        project,
        testTarget,
        unitTestAssembleGradleTaskName,
        description = "build unit tests"
      )
    )

    // Build up the mapping of :test tasks -> Gradle modules/tasks.
    val unitTestGradleTaskName = "test"
    // Registered as gradleTest while delegating to Gradle's test task.
    project.tasks.register("gradleTest", GradleDelegatingTask::class.java) {
      it.configureDelegation(project, unitTestGradleTaskName, customGradlewPath)
    }
    project.targetManager.registerTarget(
      "${project.targetPath}:test",
      "test",
      RegisteredTarget(
        project,
        testTarget,
        "gradleTest",
        description = "run unit tests"
      )
    )

    // Build up the mapping of :assemble testFixtures tasks -> Gradle modules/tasks.
    val testFixturesCompileGradleTaskName = "compileTestFixturesKotlin"
    project.tasks.register(testFixturesCompileGradleTaskName, GradleDelegatingTask::class.java) {
      it.configureDelegation(project, testFixturesCompileGradleTaskName, customGradlewPath)
    }
    // Test fixtures get their own path but reuse the test target's metadata, and their build
    // command maps to the Gradle compileTestFixturesKotlin task.
    project.targetManager.registerTarget(
      "${project.targetPath}:testFixtures",
      "build",
      RegisteredTarget(
        project,
        testTarget,
        testFixturesCompileGradleTaskName,
        description = "build test fixtures"
      )
    )
  }
}
