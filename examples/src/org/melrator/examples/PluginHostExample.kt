/*
 * Runs the host's plugin pipeline by hand on a fresh copy of a project. Lock files are generated
 * once if any module lacks one, then each module is parsed, resolved, wrapped in a DefaultProject
 * under the shared root and given its plugins. Plugins register their targets in the root's
 * targetManager during apply, so the `//android` lookup only works after every module is done.
 * Last, the build task of `//android` runs, and each module with a platform exporter gets a
 * build.gradle.
 */
package org.melrator.examples

import com.android.tools.lightbuild.internal.api.AppliedPlatformPlugin
import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.internal.api.plugin.PlatformPluginGradleExporter
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.android.tools.lightbuild.private_.api.DefaultTask
import java.io.File
import kotlin.system.exitProcess
import org.melrator.cli.api.LockGeneratorMain
import org.melrator.cli.api.YamlParser
import org.melrator.core.model.DefaultProject
import org.melrator.core.plugin.PluginManager

/**
 * Does the plugin host's part for the sample project: copies it into the output folder, puts the
 * Gradle stand-in `stubs/gradlew` where delegated tasks look for the wrapper, resolves each module
 * to its platform plugins, applies them to a [DefaultProject], prints the registered targets, runs
 * the task of `//android` and writes that module's build.gradle through the exporter its
 * manifest names. Modules without resolved.deps are resolved first (set LIGHTBUILD_REPO_URL).
 */
fun main(args: Array<String>) {
    val out = File(args.firstOrNull() ?: error("usage: PluginHostExample <output-dir> [project-dir]")).absoluteFile
    // Clearing the old copy is needed because copyRecursively does not overwrite by default and
    // would fail on files left by an earlier run.
    val projectDir = File(out, "sample").apply { deleteRecursively() }
    File(args.getOrNull(1) ?: "examples/sample").copyRecursively(projectDir)
    File("stubs/gradlew").copyTo(File(projectDir, "${LumePaths.GRADLE_EXPORT_DIR}/gradlew"), overwrite = true).setExecutable(true)
    val reporter = DefaultProblemReporter(System.out)

    val (projectConfig, _) = YamlParser.parseProject(File(projectDir, LumePaths.PROJECT_FILE_NAME), reporter, validateSchema = false)
    val moduleNames = projectConfig.modules.map { LumePaths.toFileSystemPath(it) }
    // Thanks to `&&`, lock generation runs only when at least one module has no lock file, and
    // then once for the whole project; a non-zero result ends the process with exit code 1.
    if (moduleNames.any { !File(projectDir, "$it/${LumePaths.LOCK_FILE_NAME}").isFile } &&
        LockGeneratorMain.generateLocks(arrayOf(projectDir.path, "--cache", File(out, "cache").path), null, reporter) != 0
    ) exitProcess(1)

    val root = DefaultProject.root(projectDir, reporter)
    val pluginManager = PluginManager(Thread.currentThread().contextClassLoader, emptyList(), reporter)
    val modules = moduleNames.map { name ->
        val moduleDir = projectDir.toPath().resolve(name)
        val (config, raw) = YamlParser.parseModule(moduleDir.resolve(LumePaths.MODULE_FILE_NAME).toFile(), reporter, validateSchema = false)
        @Suppress("UNCHECKED_CAST") // parsed YAML values are never null
        val resolved = pluginManager.resolveModule(name, moduleDir, config, raw as Map<String, Any>)
        DefaultProject.module(root, resolved).also { project ->
            pluginManager.applyResolvedPlugins(resolved, project)
            project.appliedPlugins.filterIsInstance<AppliedPlatformPlugin>().forEach {
                // initialize must come before apply for each platform plugin, since apply relies
                // on the raw configuration handed over first.
                it.plugin.initialize(project, it.capability, resolved.rawConfig)
                it.plugin.apply(project, it.capability)
            }
        }
    }
    println("Registered targets: ${root.targetManager}")

    // single() throws unless exactly one build target is registered for `//android`.
    val target = root.targetManager.getTargets("//android", "build").single()
    // The target carries a qualified task name, while the container takes the plain name: `:a:b`
    // gives `b`. The cast fails for tasks that do not extend DefaultTask.
    val task = target.project.tasks.findByName(target.taskName.substringAfterLast(':')) as DefaultTask
    task.progressListener = { _, message -> println("[progress] $message") }
    println("Running //android (${target.description}) through ${target.taskName}")
    (task as Runnable).run()

    for (project in modules) {
        // Modules with no platform plugin are skipped, as are those whose manifest names no
        // exporter (an empty name), through `continue` inside the inline ifEmpty.
        val platform = project.appliedPlugins.filterIsInstance<AppliedPlatformPlugin>().firstOrNull() ?: continue
        val exporterClass = platform.metadata.gradleModuleExporter.ifEmpty { continue }
        // The exporter is loaded through the plugin's own class loader, so a class shipped with
        // the plugin is found; it needs a no-argument constructor.
        val exporter = platform.plugin.javaClass.classLoader.loadClass(exporterClass)
            .getDeclaredConstructor().newInstance() as PlatformPluginGradleExporter
        // Parent folders are made first so that export can write the file.
        val file = File(projectDir, "${LumePaths.GRADLE_EXPORT_DIR}/${project.name}/build.gradle").apply { parentFile.mkdirs() }
        exporter.export(project, file)
        println("Wrote ${file.path}:\n${file.readText()}")
    }
}
