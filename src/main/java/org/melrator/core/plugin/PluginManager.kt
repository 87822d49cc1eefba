/*
 * Finds plugin manifests among class-loader resources and local resource directories, matches them
 * to a module's platform, type and optional features, and turns the matches into resolved targets
 * and then into plugin instances on a project. Manifests are scanned once, on first use, and
 * cached for the lifetime of the manager. Callers run resolveModule first; the ResolvedModule it
 * returns carries the plugin and feature metadata that applyResolvedPlugins later loads through
 * apiClassLoader. Most failures are sent to the reporter and the item is skipped, so callers can
 * receive partial results alongside reported errors.
 */
package org.melrator.core.plugin

import com.android.tools.lightbuild.internal.api.AppliedFeaturePlugin
import com.android.tools.lightbuild.internal.api.AppliedPlatformPlugin
import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.FeatureMetadata
import com.android.tools.lightbuild.internal.api.plugin.Plugin
import com.android.tools.lightbuild.internal.api.plugin.PluginManifest
import com.android.tools.lightbuild.internal.api.plugin.PluginMetadata
import com.android.tools.lightbuild.internal.api.util.LumePaths
import org.melrator.cli.api.InvalidResolvedModule
import org.melrator.cli.api.ResolvedIntermediate
import org.melrator.cli.api.ResolvedModule
import org.melrator.cli.api.ResolvedTarget
import org.melrator.cli.api.YamlParser
import org.melrator.cli.api.dsl.ModuleConfig
import org.melrator.core.model.DefaultProject
import org.yaml.snakeyaml.error.MarkedYAMLException
import java.io.File
import java.nio.file.Path
import java.util.logging.Level
import java.util.logging.Logger

class PluginManager(
    private val apiClassLoader: ClassLoader,
    private val localResourceDirs: List<File> = emptyList(),
    private var reporter: ProblemReporter
) {
    private val logger = Logger.getLogger(PluginManager::class.java.name)
    
    // Lazy cache for plugin manifests - only loaded when first needed
    private val allManifests: List<PluginManifest> by lazy {
        // The lazy block reads the reporter field at first access, so loading errors go to
        // whichever reporter is current at that moment; the list is never rebuilt afterwards.
        loadAllManifests(reporter)
    }

    /**
     * Affects only reports made after the call; manifests already cached are not rescanned, so
     * their loading errors stay with the earlier reporter.
     */
    fun updateReporter(newReporter: ProblemReporter) {
        this.reporter = newReporter
    }

    /**
     * Returns the plugin metadata matching the given platform and type, without needing a ResolvedModule
     */
    fun getPluginsFor(platform: String?, type: String?): List<PluginMetadata> {
        // With no platform or type nothing matches, which makes resolveModule report a missing
        // plugin and return an InvalidResolvedModule.
        if (platform == null || type == null) return emptyList()
        
        // Manifests with only a feature section have a null plugin and drop out here.
        val allPlatformPluginsMetadata = allManifests.mapNotNull { it.plugin }

        // Filter plugins by platform and type
        return allPlatformPluginsMetadata.filter { meta ->
            val pMatch = meta.capabilities.platform == platform
            // Strict match: one of the plugin's declared types must match 'type'. A plugin that
            // declares no types has no implementation to apply, so it matches no module type.
            val declaredTypes = meta.capabilities.types.flatMap { it.keys }
            // The types are a list of maps keyed by type name; for example [{app: ...}, {lib:
            // ...}] yields declaredTypes [app, lib], so type "lib" matches.
            val tMatch = declaredTypes.contains(type)
            pMatch && tMatch
        }
    }

    fun getFeaturePlugin(featureId: String): FeatureMetadata? {
        val allFeaturePlugins = allManifests.mapNotNull { it.feature }

        // Feature matching compares only the feature id, not platform or type.
        val featurePlugins = allFeaturePlugins.filter { it.id == featureId }

        if (featurePlugins.isEmpty()) {
            // A missing feature is reported but does not invalidate the module: resolveModule
            // drops the null through mapNotNull.
            reporter.report("PluginError", Severity.ERROR, "Cannot find feature plugin with id : ${featureId}, these are the available feature plugins : ${allFeaturePlugins.joinToString { it.id }} ")
            return null
        }
        // Duplicates can still reach this point because loadAllManifests keys a manifest by its
        // plugin id when it has one, so two manifests can share a feature id under different keys.
        if (featurePlugins.size > 1) {
            reporter.report("PluginError", Severity.ERROR, "Multiple feature plugins found with the same id : ${featureId}. Please ensure feature IDs are unique.")
            return null
        }
        return featurePlugins.single()
    }

    /**
     * Builds the module's resolved view: matching plugins, found features, one or more targets per
     * plugin target definition, and the local module dependencies named in the config.
     */
    fun resolveModule(
        name: String,
        modulePath: Path,
        config: ModuleConfig,
        rawConfig: Map<String, Any>
    ): ResolvedModule {
        val resolvedPlugins = getPluginsFor(
            platform = config.platform,
            type = config.type
        )
        if (resolvedPlugins.isEmpty()) {
            reporter.report("PluginError", Severity.ERROR, "For module `$name`, cannot find plugin for platform: `${config.platform}` and type `${config.type}`")
            return InvalidResolvedModule(name, modulePath, config, rawConfig)
        }

        // Each unknown or ambiguous feature id is reported inside getFeaturePlugin and then
        // skipped.
        val resolvedFeatures = config.optionalFeatures.mapNotNull { featureId ->
            getFeaturePlugin(featureId)
        }

        val resolvedTargets = mutableListOf<ResolvedTarget>()
        // This sanitised name, not the raw module name, is what goes into every output and
        // intermediate file path below.
        val safeName = LumePaths.getSafeArtifactName(name)

        // Every matching plugin adds its own targets, so two plugins declaring the same type both
        // contribute to resolvedTargets.
        for (pluginMetadata in resolvedPlugins) {
            try {
                // Get the specific capability type matching module type
                val pluginType = pluginMetadata.capabilities.types
                    .firstNotNullOfOrNull { map -> map[config.type] }

                // Guards the case where no declared map yields an implementation for the module
                // type; that plugin adds no targets and the next one is tried.
                if (pluginType == null) {
                    reporter.report("PluginError", Severity.ERROR, "cannot find implementation for plugin type ${config.type}")
                    continue
                }

                // Resolve paths for all targets defined in pluginType
                pluginType.targets.forEach { (targetName, targetDef) ->
                    val applicableSourceSets = listOf(targetName)
                    // Check for task-based outputs
                    if (targetDef.outputs.isNotEmpty() && targetDef.packaging.isNotEmpty()) {
                        // Resolve paths for all output packagings
                        targetDef.outputs.forEach { (outputName, output) ->
                            targetDef.packaging.forEach { (packagingName, _) ->
                                val outputFilePathStr = LumePaths.getOutputFilePath(
                                    targetDef.outputLocation, outputName, packagingName, safeName, output.extensionName ?: ""
                                )
                                // Outputs and packagings form a cross product: two outputs and
                                // three packagings give six targets, each named
                                // modulePath/target/packaging/output.
                                val outputFilePath = modulePath.resolve(outputFilePathStr)
                                val targetPath = "$targetName/$packagingName/$outputName"

                                // Intermediate paths are filled with the same output, packaging,
                                // name and extension values as the main output file, so each
                                // target gets its own intermediate locations.
                                val intermediates = targetDef.intermediates.map { (intName, intTarget) ->
                                    ResolvedIntermediate(
                                        name = intName,
                                        paths = intTarget.locations.map { location ->
                                            modulePath.resolve(LumePaths.getOutputFilePath(
                                                location, outputName, packagingName, safeName, output.extensionName ?: ""
                                            ))
                                        }
                                    )
                                }

                                resolvedTargets.add(
                                    ResolvedTarget(
                                        name = "${modulePath}/${targetPath}",
                                        simpleName = targetName,
                                        absoluteOutputFile = outputFilePath,
                                        applicableSourceSets = applicableSourceSets,
                                        intermediates = intermediates
                                    )
                                )
                            }
                        }
                    } else {
                        // A target definition lacking either outputs or packaging, for example
                        // outputs declared but no packaging, becomes one target with no output
                        // file and no intermediates.
                        resolvedTargets.add(
                            ResolvedTarget(
                                name = "${modulePath}/${targetName}",
                                simpleName = targetName,
                                absoluteOutputFile = null,
                                applicableSourceSets = applicableSourceSets,
                                intermediates = emptyList()
                            )
                        )
                    }
                }
            } catch (e: Exception) {
                // An exception stops this plugin's remaining targets, but targets it already added
                // stay in the list and the loop moves on to the next plugin.
                reporter.report("PluginError", Severity.ERROR, "Error resolving targets for plugin ${pluginMetadata.id}: ${e.message}", e)
            }
        }

        // Module dependency extraction
        val localModuleDependencies = with(YamlParser) {
            // Ids are gathered across every dependency group, non-module references are dropped,
            // and distinct runs after normalising, so two spellings of one module collapse into a
            // single entry in first-seen order.
            extractAllDependencies(config, rawConfig)
                .values
                .asSequence()
                .flatten()
                .map { it.id }
                .filter { LumePaths.isModuleReference(it) }
                .map { LumePaths.normalizeModuleName(it) }
                .distinct()
                .toList()
        }

        // Returned as valid even when some features or targets failed, since those failures were
        // only reported.
        return ResolvedModule(
            name = name,
            modulePath = modulePath,
            config = config,
            rawConfig = rawConfig,
            resolvedPlugins = resolvedPlugins,
            resolvedFeatures = resolvedFeatures,
            resolvedTargets = resolvedTargets,
            localModuleDependencies = localModuleDependencies
        )
    }

    /**
     * Applies resolved plugins to the project
     */
    fun applyResolvedPlugins(
        resolvedModule: ResolvedModule,
        target: DefaultProject
    ) {
        // Platform plugins are added to the project in resolvedPlugins order, before any feature
        // plugin.
        for (pluginMetadata in resolvedModule.resolvedPlugins) {
            val type = resolvedModule.config.type
            // Get the specific capability type matching module type
            val pluginType = pluginMetadata.capabilities.types
                .firstNotNullOfOrNull { map -> map[type] }

            if (pluginType == null) {
                reporter.report("PluginError", Severity.ERROR, "cannot find implementation for plugin type $type")
                continue
            }

            val typeSpecificImpl = pluginType.implementationClass
            logger.log(Level.FINE, "applying plugin : type=$type, pluginMetadata.id=${pluginMetadata.id}, implClassName=$typeSpecificImpl")

            try {
                // The class must have a no-argument constructor and implement Plugin; any failure
                // here, including the cast, is reported as a warning and only this plugin is
                // skipped.
                val pluginClass = apiClassLoader.loadClass(typeSpecificImpl)
                val plugin = pluginClass.getDeclaredConstructor().newInstance() as Plugin

                target.appliedPlugins.add(AppliedPlatformPlugin(plugin, pluginType, pluginMetadata))
            } catch (e: Exception) {
                reporter.report("PluginError", Severity.WARNING, "Failed to apply plugin ${pluginMetadata.id}: ${e.message}", e)
                // The stack trace is also printed to standard error in addition to the report.
                e.printStackTrace()
            }
        }

        for (matched in resolvedModule.resolvedFeatures) {
            // Feature capabilities are looked up by the fixed key "default", unlike platform
            // plugins, which are looked up by module type.
            val pluginType = matched.capabilities.types["default"]
            
            if (pluginType == null) {
                 reporter.report("PluginError", Severity.ERROR, "Feature plugin ${matched.id} does not declare a default type")
                 continue
            }

            val typeSpecificImpl = pluginType.implementationClass
            logger.log(Level.FINE, "applying feature plugin : id=${matched.id}, implClassName=$typeSpecificImpl")

            try {
                val pluginClass = apiClassLoader.loadClass(typeSpecificImpl)
                // Same loading rules as platform plugins: a public no-argument constructor and a
                // Plugin implementation, with failures reported as warnings.
                val plugin = pluginClass.getDeclaredConstructor().newInstance() as Plugin

                // AppliedFeaturePlugin takes a CapabilityType; build one from the implementation class
                target.appliedPlugins.add(AppliedFeaturePlugin(plugin, CapabilityType(typeSpecificImpl, emptyMap()), matched))
            } catch (e: Exception) {
                reporter.report("PluginError", Severity.WARNING, "Failed to apply feature plugin ${matched.id}: ${e.message}", e)
                e.printStackTrace()
            }
        }
    }

    /**
     * The list of manifests is shared across both scans, so all plugin.yaml entries come before
     * protobuf-plugin.yaml entries. associateBy keeps the last manifest for each id at the
     * position of the first, so later ones replace earlier ones, and every manifest with neither a
     * plugin nor a feature shares the null key, leaving at most one.
     */
    private fun loadAllManifests(reporter: ProblemReporter): List<PluginManifest> {
        val discoveredPlugins = mutableListOf<PluginManifest>()
        loadAllManifests(reporter, "plugin.yaml", discoveredPlugins)
        loadAllManifests(reporter, "protobuf-plugin.yaml", discoveredPlugins)

        return discoveredPlugins
            .associateBy { it.plugin?.id ?: it.feature?.id }
            .values.toList()
    }

    private fun loadAllManifests(
        reporter: ProblemReporter,
        metadataFileName: String,
        discoveredPlugins: MutableList<PluginManifest>
    ) {
        try {
            // 1. Scan JARs
            val resources = apiClassLoader.getResources("META-INF/lightbuild/$metadataFileName")
            // Each resource is read and parsed on its own, so one bad manifest is reported and the
            // rest are still loaded.
            resources.toList().forEach { url ->
                logger.log(Level.FINE, "Discovered plugin yaml at $url")
                try {
                    val manifestText = url.readText()

                    parseAndAddManifest(manifestText, "$url", discoveredPlugins)
                } catch (e: Exception) {
                    reporter.report("PluginError", Severity.ERROR, "Failed to parse plugin metadata from $url: ${e.message}", e)
                }
            }
        } catch (e: Exception) {
             // Reached only when enumerating resources fails as a whole; the local directories
             // below are still scanned.
             reporter.report("PluginError", Severity.ERROR, "Failed to scan for plugins: ${e.message}", e)
        }

        // 2. Scan Local Directories
        localResourceDirs.forEach { localResourceDir ->
             val metaDir = File(localResourceDir, "META-INF/lightbuild")
             if (metaDir.exists() && metaDir.isDirectory) {
                 // Only files directly inside META-INF/lightbuild with exactly this name are read;
                 // if listFiles returns null the directory is skipped without a report.
                 metaDir.listFiles { candidate -> candidate.name == metadataFileName }?.forEach { file ->
                     logger.log(Level.FINE, "Discovered local plugin yaml at ${file.absolutePath}")
                     try {
                         val manifestText = file.readText()
                         parseAndAddManifest(manifestText, file.absolutePath, discoveredPlugins)
                     } catch (e: MarkedYAMLException) {
                        // SnakeYAML marks are zero-based, so one is added to give the 1-based line
                        // and column stored in the reported location.
                        reporter.report("PluginError", Severity.ERROR, "Failed to parse plugin metadata from ${file.absolutePath}: ${e.message}", e, ProblemLocation(file, e.problemMark.line + 1, e.problemMark.column + 1))
                     } catch (e: Exception) {
                         reporter.report("PluginError", Severity.ERROR, "Failed to parse plugin metadata from ${file.absolutePath}: ${e.message}", e, ProblemLocation(file))
                     }
                 }
             }
        }
        
        // The count covers the shared list so far, including manifests from earlier file names,
        // and is taken before the caller removes duplicates.
        logger.log(Level.FINE, "Loaded ${discoveredPlugins.size} unique plugin manifests")
    }

    private fun parseAndAddManifest(
        text: String,
        urlOrPath: String,
        results: MutableList<PluginManifest>
    ) {
        // Decoding errors are not caught here; they reach the caller's per-file handlers, which
        // report them with the source location.
        val manifest = YamlParser.strictYaml.decodeFromString(PluginManifest.serializer(), text)

        results.add(manifest)
    }
}
