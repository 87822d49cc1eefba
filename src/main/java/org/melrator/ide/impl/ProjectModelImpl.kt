/*
 * Builds the IDE project model from a project.lightbuild.yaml file and each module's
 * lightbuild.yaml, resolving every module through a PluginManager and sending per-module results
 * to a ModuleParsingStream. getSyncInfoAndModels runs the parse, keeps only modules that produced
 * a model and turns them into a SyncInfo with ModelExporter. Both export overloads then update
 * lockfiles in dependency order and, if any lockfile changed, parse and export the whole project
 * again so the SyncInfo reflects the new lockfiles. Each sync first sets the shared
 * DependencyModelImpl.cacheDir.
 */
package org.melrator.ide.impl

import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.util.LumePaths
import java.io.File
import java.nio.file.Path
import org.melrator.cli.api.InvalidResolvedModule
import org.melrator.cli.api.LockfileUpdater
import org.melrator.cli.api.LumeCache
import org.melrator.cli.api.YamlParser
import org.melrator.cli.api.dsl.ModuleConfig
import org.melrator.core.plugin.PluginManager
import org.melrator.ide.api.EmptyOutputListener
import org.melrator.ide.api.ExportOutputListener
import org.melrator.ide.api.ModuleModel
import org.melrator.ide.api.ModuleParsingStream
import org.melrator.ide.api.ProjectModel
import org.melrator.ide.api.model.dump.ModelExporter
import org.melrator.ide.api.model.schema.SyncInfo

/**
 * An implementation of the [ProjectModel] Project structure model,
 * that takes its input from a lightbuild.yaml file
 */
class ProjectModelImpl(
    val location: Path,
    private val reporter: ProblemReporter
) : ProjectModel {
    /**
     * Returns an empty list when the project file is missing; otherwise it reads module names from
     * the parsed project config, with schema validation off.
     */
    override fun modulesList(): List<String> {
        val projectFile = location.resolve("project.lightbuild.yaml").toFile()
        if (!projectFile.exists()) {
            return emptyList()
        }

        return YamlParser.parseProject(projectFile, reporter, validateSchema = false).first.modules
    }

    override fun parseModules(parsingStream: ModuleParsingStream, modules: List<String>) {
        val projectDir = location.toFile()

        // Create plugin manager with the modules' resource directories
        val classLoader = Thread.currentThread().contextClassLoader ?: this::class.java.classLoader
        // Resource directories come from every module in the project, not only those in `modules`,
        // so the plugin manager sees each module's src/main/resources.
        val moduleResourceDirs = modulesList().map {
            projectDir.resolve(LumePaths.toFileSystemPath(it)).resolve("src/main/resources")
        }
        // One plugin manager serves every module in this call and is also handed to each
        // ModuleModelImpl.
        val pluginManager = PluginManager(classLoader, moduleResourceDirs, reporter)

        modules.forEach { moduleName ->
            parsingStream.moduleParsingStarted(moduleName)

            val modulePath: Path =  location.resolve(LumePaths.toFileSystemPath(moduleName))
            val moduleBuildFile: File = modulePath.resolve("lightbuild.yaml").toFile()
            val resultBuilder = ModuleParsingResultBuilder(parsingStream, moduleName, reporter)
            // A missing build file is only a warning: the result is built with no model and
            // parsing moves on to the next module.
            if (!moduleBuildFile.exists()) {
                resultBuilder.addWarning("Warning : no \"lightbuild.yaml\" build file found in module $moduleName")
                resultBuilder.build()
                return@forEach
            }

            val moduleResult: Pair<ModuleConfig, Map<*, *>>
            // Any exception from parsing becomes an error for this module alone; the remaining
            // modules are still parsed.
            try {
                moduleResult = YamlParser.parseModule(moduleBuildFile, reporter, false)
            } catch (e: Exception) {
                val message = "ERROR: $moduleName build file at ${moduleBuildFile.absolutePath} cannot be read"
                resultBuilder.addError(message, e)
                resultBuilder.build()
                return@forEach
            }

            val moduleConfig: ModuleConfig = moduleResult.first
            @Suppress("UNCHECKED_CAST") // YAML maps are keyed by text; absent values are read with `as?`
            val rawConfig = moduleResult.second as Map<String, Any>

            // Resolve module through the plugin manager
            val resolvedModule = pluginManager.resolveModule(LumePaths.toFileSystemPath(moduleName), modulePath, moduleConfig, rawConfig)

            // Check for plugin loading errors
            if (resolvedModule is InvalidResolvedModule) {
                // An unresolved module is not skipped; the error is recorded and a model is still
                // built below.
                resultBuilder.addError("Error: $modulePath has no plugin for platform `${moduleConfig.platform}` and type `${moduleConfig.type}`.")
            }
            for (featureId in moduleConfig.optionalFeatures) {
                // One error per requested feature id that has no match among the resolved
                // features, so a repeated id yields repeated errors.
                if (resolvedModule.resolvedFeatures.none { it.id == featureId }) {
                    resultBuilder.addError("Error: $modulePath applies feature plugin $featureId which cannot be loaded.")
                }
            }

            // The model is built even when errors were added for this module.
            resultBuilder.build(ModuleModelImpl(resolvedModule, resultBuilder, pluginManager))
        }
    }

    override fun export(output: File) {
        val projectDir = location.toFile()
        // This listener discards all messages, since this overload reports nothing.
        val fakeListener = EmptyOutputListener
        val (syncInfo, modules) = getSyncInfoAndModels(fakeListener)
        val updated = maybeUpdateLockFiles(projectDir, modules, fakeListener)
        // When a lockfile changed, the project is parsed and exported again; otherwise the first
        // SyncInfo is reused.
        val finalSyncInfo = if (updated) getSyncInfo(fakeListener) else syncInfo

        ModelExporter.writeToYaml(finalSyncInfo, output)
    }

    override fun export(listener: ExportOutputListener) {
        val projectDir = location.toFile()
        val (syncInfo, modules) = getSyncInfoAndModels(listener)
        // The structure is reported before lockfiles are updated, so the listener gets it before
        // any dependency resolution.
        listener.onStructureReady(syncInfo)
        val updated = maybeUpdateLockFiles(projectDir, modules, listener)
        val updatedSyncInfo = if (updated) getSyncInfo(listener) else syncInfo
        // True when nothing was updated or the library lists came out equal, telling the listener
        // that the earlier SyncInfo's libraries still hold.
        val sameAsPartialSyncInfo = (
            syncInfo.libraries == updatedSyncInfo.libraries &&
                syncInfo.androidLibraries == updatedSyncInfo.androidLibraries
        )
        listener.onSyncInfoReady(updatedSyncInfo, sameAsPartialSyncInfo)
    }

    /**
     * Runs a full parse and export, discarding the module models.
     */
    fun getSyncInfo(listener: ExportOutputListener): SyncInfo {
        return getSyncInfoAndModels(listener).first
    }

    private fun getSyncInfoAndModels(listener: ExportOutputListener): Pair<SyncInfo, Map<String, ModuleModel>> {
        // Set the dependency cache directory
        DependencyModelImpl.cacheDir = LumeCache.getCacheDir()

        val modules = mutableListOf<ModuleModel>()
        val projectFile = location.resolve("project.lightbuild.yaml").toFile()

        // Unlike modulesList, a missing project file here is an error.
        if (!projectFile.exists()) {
            throw IllegalStateException("Project file not found at ${projectFile.absolutePath}")
        }

        // Parse project configuration
        val result = YamlParser.parseProject(projectFile, reporter, validateSchema = false)
        val projectConfig = result.first
        @Suppress("UNCHECKED_CAST")
        val projectRawConfig = result.second as Map<String, Any>
        // Only an empty name falls back: with name "" and location /work/app the result is "app";
        // a root path with no file name gives "project".
        val projectName = projectConfig.project.name.ifEmpty { location.fileName?.toString() ?: "project" }

        // Add a new module parsing stream from the listener
        val parsingStream = object : ModuleParsingStream {
            override fun moduleParsingStarted(moduleName: String) {
                listener.onNewMessage("Parsing module $moduleName...")
            }

            override fun warning(moduleName: String, warning: String) {
                val msg = "Warning : in $moduleName : $warning"
                listener.onNewMessage(msg)
                reporter.report(
                    "IdeModelError",
                    Severity.WARNING,
                    msg
                )
            }

            override fun error(moduleName: String, error: String) {
                val msg = "Error: in $moduleName : $error"
                listener.onNewErrorMessage(msg)
                reporter.report(
                    "IdeModelError",
                    Severity.ERROR,
                    msg
                )
            }

            override fun moduleParsingFinished(result: ModuleParsingStream.ModuleParsingResult) {
                // Results without a model, such as a module with a missing or unreadable build
                // file, are dropped.
                result.model?.let { modules.add(it) }
            }
        }

        // Parse all modules
        parseModules(parsingStream, modulesList())

        // Export models to SyncInfo
        val moduleMap = modules.associateBy { it.name }
        val projectDir = location.toFile()
        val syncInfo = ModelExporter.exportModels(projectName, projectDir, moduleMap, projectRawConfig, reporter)
        return Pair(syncInfo, moduleMap)
    }

    /**
     * Updates the lockfiles of the modules included in the model, visiting
     * the modules a module depends on before the module itself.
     *
     * @param projectDir - The project directory
     * @param modules - A map from raw module names to compiled ModuleModel
     * @param listener - Export callback for status messages and progress
     * @return true if any lockfile was updated.
     */
    private fun maybeUpdateLockFiles(
        projectDir: File,
        modules: Map<String, ModuleModel>,
        listener: ExportOutputListener
    ): Boolean {
        // Keys are normalized before being matched against module references taken from dependency
        // ids.
        val normalizedModules = modules.mapKeys { (key, _) -> LumePaths.normalizeModuleName(key) }
        val moduleDeps = normalizedModules.mapValues { (_, module) ->
            val allDeps = YamlParser.extractAllDependencies(module.moduleConfig, module.rawConfig)
            // Dependencies are deduplicated by id, and ids that yield no module reference are
            // dropped.
            allDeps.values.flatten().distinctBy { it.id }.mapNotNull { LumePaths.extractModuleReference(it.id) }
        }

        val sortedModules = mutableListOf<String>()
        val visited = mutableSetOf<String>()
        val visiting = mutableSetOf<String>()

        // Depth-first post-order: a module is appended after its dependencies. For A depending on
        // B and B on A, visiting A enters B, which returns at A because A is still in `visiting`,
        // so the order is [B, A] and the cycle does not recurse forever.
        fun visit(module: String) {
            if (module in visiting) return
            if (module in visited) return
            visiting.add(module)
            // References to modules absent from the map give null and are skipped.
            moduleDeps[module]?.forEach { visit(it) }
            visiting.remove(module)
            visited.add(module)
            sortedModules.add(module)
        }

        normalizedModules.keys.forEach { visit(it) }

        // The parsed config pairs of all modules go into the shared resolution context.
        val parsedConfigs = normalizedModules.mapValues { (_, model) ->
            model.moduleConfig to model.rawConfig
        }

        // Built once, then copied with the project dir and parsed configs; each module below
        // copies it again with its own listener factory.
        val context = LockfileUpdater.createResolutionContext(
            projectDir = projectDir,
            reporter = reporter,
        ).copy(projectDir = projectDir, configs = parsedConfigs)

        var lockFileChanged = false
        var updated = mutableSetOf<String>()

        // Modules are updated in dependency order, each getting its own updateLockfile call.
        sortedModules.forEach { moduleName ->
            val model = normalizedModules[moduleName] ?: return@forEach
            // One wrapper per module: its errors stop this module's update, not the later ones'.
            val updateListener = OutputListenerWrapper(listener)
            val result = LockfileUpdater.updateLockfile(
                moduleDir = model.modulePath.toFile(),
                context = context.copy(listenerFactory = { updateListener }),
                hydrateListener = listener,
                validateSchema = false
            )

            if (result != LockfileUpdater.UpdateResult.ERROR)
                updated.add(moduleName)
            // Only UPDATED marks a change; ERROR and any other result leave the flag unchanged.
            if (result == LockfileUpdater.UpdateResult.UPDATED) {
                lockFileChanged = true
            }
        }

        return lockFileChanged
    }
}
