/*
 * Builds the IDE view of one resolved module, computing plugin models and scoped dependency lists
 * once while the object is constructed. Plugin models are built from each resolved plugin's
 * capability for the module type, together with sources contributed by feature plugins.
 * Dependencies are read from the module's `resolved.deps` lock file when it loads, and otherwise
 * come from the module config. Every dependency path writes into one map keyed by scope and then
 * by id, which removes duplicates. Problems are reported through `resultBuilder` instead of being
 * thrown.
 */
package org.melrator.ide.impl

import com.android.tools.lightbuild.internal.api.plugin.CapabilityType
import com.android.tools.lightbuild.internal.api.plugin.FeatureMetadata
import com.android.tools.lightbuild.internal.api.plugin.PluginMetadata
import com.android.tools.lightbuild.internal.api.plugin.Target
import com.android.tools.lightbuild.internal.api.util.LumePaths
import org.melrator.cli.api.DependencyDef
import org.melrator.cli.api.DependencyRef
import org.melrator.cli.api.LockCompileFlag
import org.melrator.cli.api.LockRuntimeFlag
import org.melrator.cli.api.ModuleLock
import org.melrator.cli.api.ResolvedModule
import org.melrator.cli.api.YamlParser
import org.melrator.cli.api.dsl.ModuleConfig
import org.melrator.cli.api.primaryArtifact
import org.melrator.core.plugin.PluginManager
import org.melrator.ide.api.DependencyModel
import org.melrator.ide.api.ModuleModel
import org.melrator.ide.api.PluginModel
import org.melrator.ide.api.ScopedDependenciesModel
import org.melrator.ide.api.model.schema.DependencyInfo
import java.io.File
import java.nio.file.Path
import java.util.logging.Level
import java.util.logging.Logger

class ModuleModelImpl(
    val resolvedModule: ResolvedModule,
    val resultBuilder: ModuleParsingResultBuilder,
    val pluginManager: PluginManager,
) : ModuleModel {
    private val logger = Logger.getLogger(ModuleModelImpl::class.java.name)

    override val modulePath: Path
        get() = resolvedModule.modulePath

    override val name: String
        get() = resolvedModule.name

    override val moduleConfig: ModuleConfig
        get() = resolvedModule.config

    override val rawConfig: Map<String, Any>
        get() = resolvedModule.rawConfig

    /**
     * Property initializers run in declaration order, so `logger` above is already set when
     * `calculatePlugins` logs; moving these two properties above it would leave `logger` null
     * during construction.
     */
    override val plugins: List<PluginModel> = calculatePlugins()

    override val dependencies: List<ScopedDependenciesModel> = calculateDependencies()

    override fun toString(): String {
        // `platform` and `type` are nullable, so a missing value prints as the text "null".
        return "Module ${name}, platform(${moduleConfig.platform}), type(${moduleConfig.type})"
    }

    private fun calculatePlugins(): List<PluginModel> {
        val allPlugins = mutableListOf<PluginModel>()

        // The targets are built once and the same list is shared by every plugin model.
        val targets = resolvedModule.resolvedTargets.map {
            TargetModelImpl(
                targetName = it.name,
                relativeOutputFile = it.absoluteOutputFile,
                simpleTargetName = it.simpleName,
                applicableSourceSets = it.applicableSourceSets,
                intermediates = it.intermediates.map { im -> IntermediateModelImpl(im.name, im.paths) }
            )
        }

        for (meta in resolvedModule.resolvedPlugins) {
            // Takes the first capability map that has an entry for the module type. For example,
            // with type "application" and types [{library:…},{application:X}], the result is X. A
            // null module type or no match gives null, and that yields no source sets.
            val capabilityType = meta.capabilities.types.firstOrNull { capType ->
                capType.containsKey(moduleConfig.type)
            }?.get(moduleConfig.type)

            // Passing a null `testName` keeps every target's own name, including "main".
            val sourceSets = parseSourceSets(meta, capabilityType, moduleConfig.platform, null, resolvedModule.resolvedFeatures)

            val pluginModel = PluginModelImpl(
                platform = moduleConfig.platform ?: "",
                type = moduleConfig.type ?: "",
                metadataPath = meta.id,
                targets = targets,
                sourceSets = sourceSets,
                featurePlugins = resolvedModule.resolvedFeatures.map { FeaturePluginModelImpl(it.id) }
            )
            allPlugins.add(pluginModel)
        }

        logger.log(Level.FINE, "Module ${modulePath} : applied plugin ${allPlugins.joinToString { "${it.platform}:${it.type}" }}")
        if (resolvedModule.resolvedFeatures.isNotEmpty()) {
            logger.log(Level.FINE, "Module ${modulePath} : applied feature plugin : ${resolvedModule.resolvedFeatures.joinToString { it.id }}")
        }
        return allPlugins
    }

    internal fun parseSourceSets(
        meta: PluginMetadata,
        capabilityType: CapabilityType?,
        platform: String?,
        testName: String?,
        featurePlugins: List<FeatureMetadata>
    ): List<SourceSetModelImpl> {
        // Each target of the capability becomes one source set. With testName "test", the target
        // "main" is exposed as "test". Sources are still looked up under the original name,
        // "main".
        return capabilityType?.targets?.map { (targetName, target) ->
            val effectiveTargetName = if (testName != null && targetName == "main") {
                testName
            } else {
                targetName
            }
            // Each dependency entry of the target becomes a scope; `exported` is false when the
            // entry has no properties.
            val dependencies = target.dependencies.entries.map { (name, props) ->
                DependencyScopeModelImpl(
                    name,
                    props?.exported ?: false,
                    getLockFileScopeName(target, effectiveTargetName, name)
                )
            }
            SourceSetModelImpl(
                effectiveTargetName,
                parseSources(meta, platform, targetName, capabilityType, featurePlugins),
                dependencies
            )
        } ?: emptyList()
    }


    /**
     * Returns the source set name as is; `target` and `depName` do not affect the result.
     */
    internal fun getLockFileScopeName(target: Target, sourceSetName: String, depName: String): String {
        return sourceSetName
    }

    internal fun parseSources(
        meta: PluginMetadata,
        platform: String?,
        targetName: String?,
        capabilityType: CapabilityType?,
        featurePlugins: List<FeatureMetadata>
    ): List<SourceModelImpl> {
        val result = mutableListOf<SourceModelImpl>()
        val targetDef = capabilityType?.targets?.get(targetName)
        // A null capability, or a target name the capability does not define, contributes no
        // sources.
        if (targetDef == null) return emptyList()

        for ((sourceSetName, sourceSet) in targetDef.sourceSets) {
            // The source set's `type` is the key into the plugin's `sourceSetTypes`. A null type
            // or an unknown key adds no plugin sources, but feature plugins are still checked.
            val sourceSetId = sourceSet.type
            if (sourceSetId != null) {
                logger.log(Level.FINE, "Adding ${platform}.${sourceSetName} source set to module")
                for (source in meta.sourceSetTypes[sourceSetId] ?: emptyList()) {
                    result.add(SourceModelImpl(source.name, source.description))
                }
            }
            // A feature plugin contributes sources when its `addToPlatformSourceSet` contains
            // "platform.type". For example, platform "android" with source set type "java" matches
            // "android.java". The match uses the type, not `sourceSetName`.
            for (featurePluginMetadata in featurePlugins) {
                for (capability in featurePluginMetadata.capabilities.types.values) {
                    (capability.sources)?.let { featurePluginSources ->
                        if (featurePluginSources.addToPlatformSourceSet.contains("${platform}.${sourceSetId}")) {
                            val sourceSetToAdd = featurePluginMetadata.sourceSetTypes[featurePluginSources.sourceSetName]
                            if (sourceSetToAdd == null) {
                                // A missing source set type is recorded as an error and skipped,
                                // so the other sources of this feature plugin are still processed.
                                resultBuilder.addError("Error: ${modulePath} applies feature plugin ${featurePluginMetadata.id}, but its ${featurePluginSources.sourceSetName} is not defined in the Plugin definition, only ${featurePluginMetadata.sourceSetTypes.keys.joinToString(",")} are")
                            } else {
                                for (source in sourceSetToAdd) {
                                    logger.log(Level.FINE, "Adding ${source.name} source folder to ${platform}.${sourceSetName}")
                                    result.add(SourceModelImpl(source.name, source.description))
                                }
                            }
                        }
                    }
                }
            }
        }

        return result
    }

    private fun calculateDependencies(): List<ScopedDependenciesModel> {
        // Without a lock, `lockLookupAll` stays empty, so the config fallback below gets no
        // versions.
        val moduleLock = loadModuleLock()

        // Dedup by scope and id to avoid duplicate entries from transitive resolution
        val allScopedDependencies: MutableMap<String, MutableMap<String, DependencyModel>> = mutableMapOf()

        // Build a lookup map from dependency id -> DependencyDef for transitive resolution
        val lockLookupAll: Map<String, DependencyDef> = moduleLock?.dependencies?.associateBy { it.id } ?: emptyMap()

        if (moduleLock != null) {
            // For each scope in resolved.deps, add its dependencies
            for ((scopeName, lockScopeDeps) in moduleLock.sourceSets) {
                // Map each dependency in this scope to its DependencyDef
                for (ref in lockScopeDeps) {
                    // A ref with neither id nor module is skipped. The definition is looked up by
                    // `ref.id` only, so a ref that has just a module name never finds one.
                    val depId = ref.id ?: ref.module ?: continue
                    val def = lockLookupAll[ref.id] // This might be null if it's a module reference

                    // Compute effective scope based on flags
                    val scopeType = if (ref.compileFlag == LockCompileFlag.OFF && ref.runtimeFlag == LockRuntimeFlag.PUBLIC) {
                        DependencyInfo.Scope.RUNTIME
                    } else {
                        DependencyInfo.Scope.COMPILE
                    }

                    // The module branch wins whenever `module` is set. When `id` is also set, the
                    // id is what gets normalized.
                    if (ref.module != null) {
                        // It's a module reference
                        val moduleName = LumePaths.normalizeModuleName(depId)
                        // This is a plain assignment, so a later ref with the same normalized name
                        // in the same scope replaces the earlier entry. The entry keeps the
                        // position of the first insertion.
                        allScopedDependencies.getOrPut(scopeName) { mutableMapOf() }[moduleName] = DependencyModelImpl(
                            moduleName, null, null, null, null, null, null,
                            scopeType,
                            ref.compileFlag == LockCompileFlag.PUBLIC
                        )
                    } else if (def != null) {
                        val primaryArtifact = def.primaryArtifact
                        allScopedDependencies.getOrPut(scopeName) { mutableMapOf() }[depId] = DependencyModelImpl(
                            depId, def.requestedVersion, def.resolvedVersion,
                            primaryArtifact?.url,
                            primaryArtifact?.sha256,
                            primaryArtifact?.cachePath,
                            primaryArtifact?.extracted,
                            scopeType,
                            ref.compileFlag == LockCompileFlag.PUBLIC
                        )
                    }
                }
            }
        } else {
            // No resolved.deps file, fall back to module config
            val allDeps = YamlParser.extractAllDependencies(moduleConfig, rawConfig)
            // In this path every lookup passed to `addDependency` is empty. Each library therefore
            // becomes a versionless placeholder with `exported` false, and each module takes its
            // scope and `exported` from the raw flags.
            for ((scopeName, deps) in allDeps) {
                for (rawDep in deps) {
                    addDependency(scopeName, rawDep, emptyMap(), lockLookupAll, emptyMap(), allScopedDependencies)
                }
            }
        }

        // `mutableMapOf` keeps insertion order, so scopes and their dependencies come out in the
        // order they were first added.
        return allScopedDependencies.map { (scope, deps) ->
            ScopedDependenciesModelImpl(scope, deps.values.toList())
        }
    }

    private fun addDependency(
        scopeName: String,
        rawDep: YamlParser.RawDependency,
        lockLookupByScope: Map<String, Map<String, DependencyRef>>,
        lockLookupAll: Map<String, DependencyDef>,
        unversionedLookup: Map<String, DependencyDef>,
        allScopedDependencies: MutableMap<String, MutableMap<String, DependencyModel>>,
    ) {
        val depString = rawDep.id

        val isModule = LumePaths.isModuleReference(depString)
        val ref = if (isModule) {
            lockLookupByScope[scopeName]?.get(depString)
        } else {
            val parts = depString.split(":")
            // For example, "com.foo:bar:1.2" gives "com.foo:bar", while a string with no colon is
            // used whole.
            val groupArtifact = if (parts.size >= 2) "${parts[0]}:${parts[1]}" else depString

            // Try the group:artifact key first, then any key starting with group:artifact:
            lockLookupByScope[scopeName]?.get(groupArtifact)
                ?: lockLookupByScope[scopeName]?.entries?.find { (k, _) ->
                    k.startsWith("$groupArtifact:")
                }?.value
        }

        if (isModule) {
            // Skip if already added to this scope
            if (allScopedDependencies[scopeName]?.containsKey(depString) != true) {
                val scopeType = if (ref == null) {
                    // Without a lock ref, the raw flags decide: RUNTIME only when compile is false
                    // and runtime is true.
                    if (!rawDep.compile && rawDep.runtime) DependencyInfo.Scope.RUNTIME else DependencyInfo.Scope.COMPILE
                } else if (ref.compileFlag == LockCompileFlag.OFF && ref.runtimeFlag == LockRuntimeFlag.PUBLIC) {
                    DependencyInfo.Scope.RUNTIME
                } else {
                    DependencyInfo.Scope.COMPILE
                }

                allScopedDependencies.getOrPut(scopeName) { mutableMapOf() }[depString] = DependencyModelImpl(
                    depString, null, null, null, null, null, null,
                    scopeType,
                    ref?.compileFlag == LockCompileFlag.PUBLIC || rawDep.exported
                )
            }
        } else {
            val parts = depString.split(":")
            val groupArtifact = if (parts.size >= 2) "${parts[0]}:${parts[1]}" else depString
            // With a lock ref, the definition comes from its id. Otherwise it is found by exact or
            // prefixed group:artifact in `unversionedLookup`.
            val def = if (ref != null && ref.id != null) {
                lockLookupAll[ref.id]
            } else {
                unversionedLookup[groupArtifact]
                    ?: unversionedLookup.entries.find { it.key.startsWith("$groupArtifact:") }?.value
            }

            // This raw-flag scope can still be turned into RUNTIME by the lock ref's flags in
            // `resolveAndAddDependency`.
            val scopeType = if (!rawDep.compile && rawDep.runtime) {
                DependencyInfo.Scope.RUNTIME
            } else {
                DependencyInfo.Scope.COMPILE
            }
            resolveAndAddDependency(scopeName, ref, def, scopeType, lockLookupAll, allScopedDependencies, depString)
        }
    }

    internal fun resolveAndAddDependency(
        scopeName: String,
        ref: DependencyRef?,
        def: DependencyDef?,
        scope: DependencyInfo.Scope,
        lockLookupAll: Map<String, DependencyDef>,
        allScopedDependencies: MutableMap<String, MutableMap<String, DependencyModel>>,
        fallbackId: String? = null,
    ) {
        if (def == null) {
            // With no definition, a placeholder is stored under `fallbackId` unless one is already
            // there. Transitive calls pass no `fallbackId`, so an unknown transitive id adds
            // nothing.
            if (fallbackId != null && allScopedDependencies[scopeName]?.containsKey(fallbackId) != true) {
                allScopedDependencies.getOrPut(scopeName) { mutableMapOf() }[fallbackId] = DependencyModelImpl(
                    fallbackId, null, null, null, null, null, null,
                    scope, false
                )
            }
            return
        }

        // Lock flags compile OFF with runtime PUBLIC force RUNTIME; otherwise the caller's scope
        // is kept.
        val scopeType = if (ref != null && ref.compileFlag == LockCompileFlag.OFF && ref.runtimeFlag == LockRuntimeFlag.PUBLIC) {
            DependencyInfo.Scope.RUNTIME
        } else {
            scope
        }

        val lockId = def.id
        // Entries are keyed by the lock id, not the raw string. A raw "a:b" resolved to lock id
        // "a:b:1.0" is stored as "a:b:1.0". The first entry per scope wins.
        if (allScopedDependencies[scopeName]?.containsKey(lockId) != true) {
            val primaryArtifact = def.primaryArtifact
            allScopedDependencies.getOrPut(scopeName) { mutableMapOf() }[lockId] = DependencyModelImpl(
                lockId, def.requestedVersion, def.resolvedVersion,
                primaryArtifact?.url,
                primaryArtifact?.sha256,
                primaryArtifact?.cachePath,
                primaryArtifact?.extracted,
                scopeType,
                ref?.compileFlag == LockCompileFlag.PUBLIC
            )
        }

        // Each transitive dependency is added to the same scope as RUNTIME with no ref, so it is
        // never exported. Its own transitive dependencies are then followed in the same way.
        for (transId in def.transitiveDependencies) {
            resolveAndAddDependency(scopeName, null, lockLookupAll[transId], DependencyInfo.Scope.RUNTIME, lockLookupAll, allScopedDependencies)
        }
    }

    internal fun loadModuleLock(): ModuleLock? {
        // The lock is expected at `resolved.deps` directly inside the module directory. A missing
        // file returns null, which makes `calculateDependencies` fall back to the config.
        val lockFile: File = modulePath.resolve("resolved.deps").toFile()
        if (!lockFile.exists()) {
            return null
        }
        return try {
            YamlParser.parseLockfile(lockFile)
        } catch (e: Exception) {
            // A file that fails to parse is reported with its exception. It also returns null, so
            // the config fallback is used as for a missing file.
            resultBuilder.addError("Error: ${modulePath} resolved dependencies file located at ${lockFile.absolutePath} : ${e.message}", e)
            null
        }
    }
}
