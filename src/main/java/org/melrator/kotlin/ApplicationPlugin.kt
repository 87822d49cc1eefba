/*
 * Adds a run command on top of the Kotlin plugin. After the parent's build and test registrations,
 * it registers a gradleRun task that delegates to Gradle's run task. It then maps that task as the
 * run command at the project's target path for the main target.
 */
package org.melrator.kotlin

import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.RegisteredTarget
import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.private_.api.plugin.GradleDelegatingTask
import com.android.tools.lightbuild.private_.api.plugin.configureDelegation
import java.util.logging.Level
import java.util.logging.Logger

/**
 * A [Plugin] implementation for executable Kotlin apps.
 */
class ApplicationPlugin : KotlinPlugin() {
  private val logger = Logger.getLogger(ApplicationPlugin::class.java.name)

  override fun apply(project: Project, metadata: CapabilityType) {
    logger.log(Level.FINE, "Applying ApplicationPlugin to {0}", project.name)

    super.apply(project, metadata)

    // Build up the mapping of :run tasks -> Gradle modules/tasks.
    val customGradlewPath: String? = null
    val runGradleTaskName = "gradleRun"
    project.tasks.register(
      runGradleTaskName,
      GradleDelegatingTask::class.java
    ) { task ->
      task.configureDelegation(project, "run", customGradlewPath)
    }
    // Throws if the capability has no main target, even though the gradleRun task is already
    // registered by then.
    val target = metadata.targets["main"]!!
    val gradleTarget = RegisteredTarget(
      project, target, runGradleTaskName, description = "run application"
    )
    project.targetManager.registerTarget(project.targetPath, "run", gradleTarget)
  }
}
