/*
 * Works out whether a module's resolved.deps lockfile still matches what dependency resolution now
 * produces, and then rewrites it or reports it depending on the update mode.
 * createResolutionContext finds the project root and reads Kotlin/JVM versions and repositories
 * from the project yaml. It builds one context holding a shared core resolver and a lockfile
 * cache. updateLockfile parses a module's lightbuild.yaml, resolves its external coordinates,
 * merges in upstream modules' lockfiles, builds per-source-set reference lists with
 * SourceSetLockBuilder, and hands the result to writeAndVerifyLockfile. Each match or write stores
 * the lock in the context cache, so upstream modules updated first are read from memory by their
 * downstream modules.
 */
package org.melrator.cli.api

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.util.LumeFileUtils
import com.android.tools.lightbuild.internal.api.util.LumePaths
import java.io.File
import java.util.Collections
import kotlinx.coroutines.runBlocking
import org.melrator.cli.api.dsl.ModuleConfig
import org.melrator.core.dependencies.DependencyResolver
import org.melrator.core.dependencies.MavenVersion
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.model.ResolutionContext
import org.melrator.core.dependencies.model.TargetPlatform

/**
 * Handles detecting if the resolved dependencies file is out of date and regenerating it if necessary.
 */
public object LockfileUpdater {

    /**
     * Only writeAndVerifyLockfile reads the mode. VERIFY never writes the lockfile: a mismatch or
     * a missing file is an ERROR. OVERWRITE and EXPLICIT both write, and they differ only in the
     * INFO report that OVERWRITE gives for a missing file.
     */
    public enum class UpdateMode {
        /**
         * Overwrite lockfile if changed.
         */
        OVERWRITE,

        /**
         * Verify lockfile is up to date, but don't write.
         */
        VERIFY,

        /**
         * Overwrite lockfile if changed, without reporting a missing lockfile.
         */
        EXPLICIT
    }

    /**
     * One instance is shared by every module updated in a run. lockfileCache is a synchronized map
     * keyed by lockfile path and holds null for upstream lockfiles that failed to parse. When
     * coreResolver is null, each module builds its own resolver from globalRepos and cacheDir.
     */
    public data class LockfileUpdateContext(
        val globalRepos: List<MavenRepository>,
        val reporter: ProblemReporter,
        val cacheDir: File? = null,
        val listenerFactory: ((String?) -> ResolutionListener?)? = null,
        val coreResolver: DependencyResolver? = null,
        val mode: UpdateMode = UpdateMode.OVERWRITE,
        val kotlinVersion: String? = null,
        val jvmVersion: String? = null,
        val projectDir: File? = null,
        val configs: Map<String, Pair<ModuleConfig, Map<String, Any?>>> = emptyMap(),
        val lockfileCache: MutableMap<File, ModuleLock?> = Collections.synchronizedMap(HashMap())
    )

    /**
     * Creates a shared resolution context for multiple modules.
     */
    public fun createResolutionContext(
        projectDir: File,
        reporter: ProblemReporter,
        cacheDir: File? = null,
        listenerFactory: ((String?) -> ResolutionListener?)? = null,
        mode: UpdateMode = UpdateMode.OVERWRITE
    ): LockfileUpdateContext {
        // Find project root dynamically so we can load global configuration
        val projectRoot = generateSequence(projectDir) { it.parentFile }
            .firstOrNull { File(it, "project.lightbuild.yaml").exists() }
            ?: projectDir
        /**
         * Walks up from projectDir to the first ancestor holding the project yaml; for /p/app/lib
         * with the yaml in /p, the root is /p. With no such ancestor, the root falls back to
         * projectDir, this file does not exist, and defaults are used.
         */
        val projectFile = File(projectRoot, "project.lightbuild.yaml")

        /**
         * These stay null or empty when there is no project file, so module settings or hard-coded
         * fallbacks apply later.
         */
        var projectKotlinVersion: String? = null
        var projectJvmVersion: String? = null
        var yamlRepos: List<MavenRepository> = emptyList()

        if (projectFile.exists()) {
            // Schema validation is off here; parse problems go to the reporter but do not stop
            // context creation.
            val (projConfig, _) = YamlParser.parseProject(projectFile, reporter, validateSchema = false)
            projectKotlinVersion = projConfig.build?.kotlin
            // build.java.version takes precedence over build.jvmTarget.
            projectJvmVersion = projConfig.build?.java?.version ?: projConfig.build?.jvmTarget
            if (projConfig.repositories.isNotEmpty()) {
                // Repository entries are parsed relative to the project root.
                yamlRepos = MavenRepository.parseList(projConfig.repositories, projectRoot)
            }
        }

        val globalRepos = yamlRepos.toMutableList()
        /**
         * Default repositories are used only when the project lists none; listed repositories
         * replace the defaults rather than adding to them.
         */
        if (globalRepos.isEmpty()) {
            globalRepos.addAll(MavenRepository.getDefaultRepositories())
        }

        /**
         * The resolved directory backs the shared resolver, while the context keeps the caller's
         * original cacheDir for the per-module fallback in createDependencyResolver.
         */
        val resolvedCacheDir = LumeCache.getCacheDir(cacheDir)

        // Shared core resolver for all modules using this context
        val coreResolver = DependencyResolver(resolvedCacheDir, globalRepos)

        /**
         * projectDir in the context is the discovered root, not the argument; mergeUpstreamLocks
         * resolves module references against it.
         */
        return LockfileUpdateContext(
            globalRepos = globalRepos,
            reporter = reporter,
            cacheDir = cacheDir,
            listenerFactory = listenerFactory,
            coreResolver = coreResolver,
            mode = mode,
            kotlinVersion = projectKotlinVersion,
            jvmVersion = projectJvmVersion,
            projectDir = projectRoot,
        )
    }

    /**
     * Returns ERROR as soon as parsing, resolution or source-set building records an error.
     * Otherwise it returns whatever writeAndVerifyLockfile decides. The result depends on earlier
     * modules only through the shared lockfile cache and resolver.
     */
    public fun updateLockfile(
        moduleDir: File,
        context: LockfileUpdateContext,
        hydrateListener: HydrateListener? = null,
        validateSchema: Boolean
    ): UpdateResult {
        val moduleFile = File(moduleDir, "lightbuild.yaml")
        // A directory without lightbuild.yaml counts as up to date, so it is never reported as
        // changed or failed.
        if (!moduleFile.exists()) return UpdateResult.ALREADY_UP_TO_DATE // Skip non-lume directories gracefully

        val lockfile = File(moduleDir, "resolved.deps")

        // Report through the listener when one is provided
        val reporter = context.listenerFactory?.invoke(null) ?: context.reporter

        // Parse module config to get dependencies
        val (modConfig, rawMap) = YamlParser.parseModule(moduleFile, reporter, validateSchema)
        // Stops before any resolution when the reporter has recorded an error, for example from
        // parsing the module file.
        if (reporter.hasErrors) return UpdateResult.ERROR

        // allDeps maps each source set name to its declared raw dependencies.
        val allDeps = YamlParser.extractAllDependencies(modConfig, rawMap)

        // If no dependencies, we can skip resolution but still create/update the lockfile with empty source sets.
        val hasExternalDeps = allDeps.values.any { it.isNotEmpty() }
        // With no dependencies in any source set, an empty lock is still written or verified.
        // isRemoval makes a VERIFY mismatch read as removed dependencies, e.g. when a module
        // dropped its last dependency.
        if (!hasExternalDeps) {
            return writeAndVerifyLockfile(moduleDir, lockfile, moduleFile, emptyMap(), emptyList(), context, reporter, isRemoval = true)
        }

        // Configure resolver
        val resolver = createDependencyResolver(moduleDir, modConfig, rawMap, context, reporter)
        // Ids are de-duplicated across source sets, so a coordinate declared in both main and test
        // is resolved once.
        val allDepsList = allDeps.values.flatten()
            .map { it.id }
            .distinct()

        // Only external coordinates go to the resolver; module references are handled through
        // upstream lockfiles below.
        val externalCoords = allDepsList.filter { LumePaths.isExternalDependency(it) }
        val resolvedDeps = resolveExternalDependencies(moduleDir, moduleFile, externalCoords, resolver, hydrateListener, reporter)
        // The resolver carries its own reporter, so both are checked.
        if (reporter.hasErrors || resolver.reporter.hasErrors) {
            return UpdateResult.ERROR
        }

        // Merge with transitive dependencies indicated by the resolver
        val dependenciesById = resolvedDeps.associateBy { it.id }.toMutableMap()

        // Merge with already resolved dependencies from upstream projects
        val localModuleLocks = mutableMapOf<String, ModuleLock>()
        // Module references found among the declared ids name the upstream modules whose lockfiles
        // are merged in.
        val localModuleRefs = allDepsList
            .mapNotNull { LumePaths.extractModuleReference(it) }
            .distinct()

        // Fills localModuleLocks and may replace entries in dependenciesById with higher upstream
        // versions before source sets are built.
        mergeUpstreamLocks(context, localModuleRefs, dependenciesById, localModuleLocks)

        // Map dependency IDs to their source sets based on the module configuration and transitive closure
        val sourceSetLocks = buildSourceSetLocks(moduleFile, allDeps, localModuleLocks, dependenciesById, reporter)
        if (reporter.hasErrors) return UpdateResult.ERROR

        // Write the lockfile
        return writeAndVerifyLockfile(moduleDir, lockfile, moduleFile, sourceSetLocks, dependenciesById.values.toList(), context, reporter)
    }

    /**
     * Creates the dependency resolver for a module.
     */
    private fun createDependencyResolver(
        moduleDir: File,
        modConfig: ModuleConfig,
        rawMap: Map<String, Any?>,
        context: LockfileUpdateContext,
        reporter: ProblemReporter
    ): LumeDependencyResolver {
        // Any platform value other than "android" (case ignored), including a missing one, means
        // JVM.
        val platform = if (modConfig.platform?.lowercase() == "android") TargetPlatform.ANDROID else TargetPlatform.JVM

        // The JVM target comes first from the module's kotlin.jvmTarget, then from the project,
        // and finally from "17".
        val jvmString = ((rawMap["kotlin"] as? Map<*, *>)?.get("jvmTarget"))?.toString()
            ?: context.jvmVersion ?: "17"
        val jvmTarget = Project.parseJvmTarget(jvmString)

        // Configuration names are the keys of android.packaging; null keys are dropped, and the
        // list is empty when the section is absent.
        val androidPackaging = (rawMap["android"] as? Map<*, *>)?.get("packaging") as? Map<*, *>
        val allConfigurations = androidPackaging?.keys?.mapNotNull { it?.toString() } ?: emptyList<String>()

        // The Kotlin version falls back to a fixed default when the project file gives none.
        val contextFactory = { ResolutionContext(platform, jvmTarget = jvmTarget, configurations = allConfigurations, kotlin = context.kotlinVersion ?: "2.3.20") }

        // Contexts from createResolutionContext always carry a core resolver. A context built by
        // hand without one gets a resolver created from its repositories and cache directory.
        return if (context.coreResolver != null) {
            LumeDependencyResolver(context.coreResolver, contextFactory, moduleDir, false, reporter, context.listenerFactory)
        } else {
            LumeDependencyResolver.create(context.globalRepos, context.cacheDir, contextFactory, moduleDir, false, reporter, context.listenerFactory)
        }
    }

    /**
     * Empty input skips the resolver. Any exception is turned into an ERROR report plus an empty
     * list, and updateLockfile then returns ERROR through hasErrors.
     */
    private fun resolveExternalDependencies(
        moduleDir: File,
        moduleFile: File,
        externalCoords: List<String>,
        resolver: LumeDependencyResolver,
        hydrateListener: HydrateListener?,
        reporter: ProblemReporter
    ): List<DependencyDef> {
        if (externalCoords.isEmpty()) return emptyList()
        return try {
            resolver.resolveForLockfile(externalCoords, hydrateListener)
        } catch (e: Exception) {
            reporter.report(
                "DependencyResolutionError",
                Severity.ERROR,
                "Failed to resolve external dependencies in ${moduleDir.name}: ${e.message}",
                cause = e,
                location = ProblemLocation(moduleFile),
            )
            emptyList()
        }
    }

    /**
     * Each upstream lockfile lives at projectDir/<module path>/resolved.deps. It is read through
     * the context cache. A stored null is treated like a missing entry by the elvis operator, so a
     * lockfile that failed to parse is read again on each lookup.
     */
    private fun mergeUpstreamLocks(
        context: LockfileUpdateContext,
        localModuleRefs: List<String>,
        dependenciesById: MutableMap<String, DependencyDef>,
        localModuleLocks: MutableMap<String, ModuleLock>
    ) {
        localModuleRefs.forEach { moduleRef ->
            val mDir = File(context.projectDir, LumePaths.toFileSystemPath(moduleRef))
            val mLockfile = File(mDir, "resolved.deps")

            val mLock = context.lockfileCache[mLockfile] ?: run {
                val lock = try {
                    YamlParser.parseLockfile(mLockfile)
                } catch (_: Exception) {
                    null
                }
                context.lockfileCache[mLockfile] = lock
                lock
            }

            // A missing or unreadable upstream lockfile contributes nothing, and its module then
            // gets no transitive entries in buildSourceSetLocks.
            if (mLock != null) {
                localModuleLocks[moduleRef] = mLock
                mLock.dependencies.forEach { dep ->
                    val coord = MavenCoordinate.parse(dep.id)

                    // Matches on group, artifact and classifier only, ignoring version, and takes
                    // the first hit from a linear scan.
                    val existingWinner = dependenciesById.values.find { existing ->
                        val exCoord = MavenCoordinate.parse(existing.id)
                        exCoord.groupId == coord.groupId &&
                                exCoord.artifactId == coord.artifactId &&
                                exCoord.classifier == coord.classifier
                    }

                    if (existingWinner == null) {
                        // An artifact not yet present is added under the upstream id as-is.
                        dependenciesById[dep.id] = dep
                    } else {
                        // A missing resolved version compares as "0". With an existing 1.2.0 and
                        // an upstream 1.3.0, the upstream entry replaces it under its own id.
                        // Equal or lower upstream versions leave the existing entry.
                        val existingV = MavenVersion(existingWinner.resolvedVersion ?: "0")
                        val newV = MavenVersion(dep.resolvedVersion ?: "0")

                        if (newV > existingV) {
                            dependenciesById.remove(existingWinner.id)
                            dependenciesById[dep.id] = dep
                        }
                    }
                }
            }
        }
    }

    private fun buildSourceSetLocks(
        moduleFile: File,
        allDeps: Map<String, List<YamlParser.RawDependency>>,
        localModuleLocks: Map<String, ModuleLock>,
        dependenciesById: MutableMap<String, DependencyDef>,
        reporter: ProblemReporter
    ): Map<String, List<DependencyRef>> {
        // The builder does not modify dependenciesById; it only reads it to pick versions and
        // transitives.
        return SourceSetLockBuilder(
            moduleFile,
            allDeps,
            localModuleLocks,
            dependenciesById,
            reporter
        ).build()
    }

    /**
     * @param isRemoval If true, a mismatch in VERIFY mode is reported as removed dependencies.
     */
    private fun writeAndVerifyLockfile(
        moduleDir: File,
        lockfile: File,
        moduleFile: File,
        sourceSets: Map<String, List<DependencyRef>>,
        dependencies: List<DependencyDef>,
        context: LockfileUpdateContext,
        reporter: ProblemReporter,
        isRemoval: Boolean = false
    ): UpdateResult {
        // Dependencies are sorted by the dependency sort key, so the serialized text does not
        // depend on map iteration order and can be compared as a string.
        val moduleLock = ModuleLock(
            sourceSets = sourceSets,
            dependencies = dependencies.sortedBy { LumePaths.toDependencySortKey(it.id) }
        )
        val newContent = moduleLock.serialize()

        if (lockfile.exists()) {
            val oldContent = lockfile.readText()
            // Whole-text comparison: an identical file is only touched and cached, and it is never
            // rewritten.
            if (oldContent == newContent) {
                lockfile.setLastModified(System.currentTimeMillis()) // Touch to reflect recent verification
                context.lockfileCache[lockfile] = moduleLock // Update cache
                return UpdateResult.ALREADY_UP_TO_DATE
            }
            // In VERIFY mode the suggested content goes to a temp file in the system temp
            // directory, and the lockfile itself is left untouched.
            if (context.mode == UpdateMode.VERIFY) {
                val newFile = File.createTempFile("${moduleDir.name}-resolved-", ".deps")
                newFile.writeText(newContent)

                // Parse old file to check if we are just removing dependencies or if the removal was implicit
                val effectivelyRemoval = isRemoval || runCatching {
                    val oldLock = YamlParser.parseLockfile(lockfile)
                    val oldIds = oldLock?.dependencies?.map { it.id }?.toSet() ?: emptySet()
                    val newIds = moduleLock.dependencies.map { it.id }.toSet()
                    oldIds.isNotEmpty() && !newIds.containsAll(oldIds)
                }.getOrDefault(false)

                val msg = if (effectivelyRemoval) {
                    "Dependencies have been removed."
                } else {
                    "Resolved dependencies file is out of date."
                }

                reporter.report(
                    id = "LockfileError",
                    severity = Severity.ERROR,
                    message = "$msg New file suggested at ${newFile.absolutePath}",
                    location = ProblemLocation(lockfile)
                )
                return UpdateResult.ERROR
            }
        } else {
            // A missing lockfile is an error only in VERIFY mode.
            if (context.mode == UpdateMode.VERIFY) {
                reporter.report(
                    id = "LockfileError",
                    severity = Severity.ERROR,
                    message = "Resolved dependencies file missing for ${moduleDir.name}.",
                    location = ProblemLocation(moduleFile)
                )
                return UpdateResult.ERROR
            }
            // OVERWRITE reports the generation as INFO; EXPLICIT writes silently.
            if (context.mode != UpdateMode.EXPLICIT) {
                reporter.report(
                    id = "LockfileError",
                    severity = Severity.INFO,
                    message = "Resolved dependencies file missing for ${moduleDir.name}. Generating a new one. Please check this into version control.",
                    location = ProblemLocation(moduleFile)
                )
            }
        }

        // Atomic Write: Write to temp, then move
        val tempFile = File.createTempFile(lockfile.name, ".tmp", lockfile.parentFile)
        // The temp file is created beside the lockfile, so the following move stays within one
        // directory.
        tempFile.writeText(newContent)
        try {
            // safeMove is called inside runBlocking, which blocks this thread until the move
            // completes.
            runBlocking {
                LumeFileUtils.safeMove(tempFile, lockfile)
            }
        } catch (e: Exception) {
            // A failed move escapes as an unchecked exception rather than an ERROR result.
            throw RuntimeException("Failed to move lockfile to ${lockfile.absolutePath}", e)
        }

        // The timestamp is set after the move so that it reflects this write.
        lockfile.setLastModified(System.currentTimeMillis())
        context.lockfileCache[lockfile] = moduleLock // Update cache
        return UpdateResult.UPDATED
    }

    /**
     * ALREADY_UP_TO_DATE covers both an identical lockfile and a directory without a module file.
     */
    public enum class UpdateResult {
        UPDATED,
        ALREADY_UP_TO_DATE,
        ERROR
    }

    /**
     * Produces, for each source set, the sorted DependencyRef list stored in the lockfile. Module
     * dependencies and the public part of their upstream locks come first, and then external
     * declarations with their resolved transitive closure.
     */
    private class SourceSetLockBuilder(
        private val moduleFile: File,
        private val allDeps: Map<String, List<YamlParser.RawDependency>>,
        private val localModuleLocks: Map<String, ModuleLock>,
        private val dependenciesById: Map<String, DependencyDef>,
        private val reporter: ProblemReporter
    ) {
        /**
         * Computed once per builder and looked up per source set by processExternalDependencies.
         */
        private val externalDepsPerSourceSet = YamlParser.getExternalDependenciesForSourceSets(allDeps)

        fun build(): Map<String, List<DependencyRef>> {
            val sourceSetLocks = mutableMapOf<String, List<DependencyRef>>()

            // Each source set is built from scratch with its own refsMap.
            allDeps.keys.forEach { sourceSet ->
                val refsMap = mutableMapOf<String, DependencyRef>()
                // Tracks visited source sets per source set, so main is collected once even when
                // it is reached again.
                val visitedSourceSets = mutableSetOf<String>()

                // 1. Local module dependencies and their transitive closure
                collect(sourceSet, false, false, refsMap, visitedSourceSets)

                // Also handle 'main' if not already done
                if (sourceSet != "main") {
                    // Every non-main source set also receives main's module dependencies.
                    collect("main", false, false, refsMap, visitedSourceSets)
                }

                // 2. External dependencies specific to this scope
                processExternalDependencies(sourceSet, refsMap)

                // Source sets that end up with no references are left out of the lock entirely.
                if (refsMap.isNotEmpty()) {
                    // Sort by dependency sort key for a stable order
                    sourceSetLocks[sourceSet] = refsMap.values.sortedBy { LumePaths.toDependencySortKey(it.id ?: it.module ?: "") }
                }
            }
            return sourceSetLocks
        }

        /**
         * Collects the module dependencies of a source set together with the dependencies locked by those modules.
         */
        private fun collect(
            currentSet: String,
            isRuntimeOnly: Boolean,
            isCompileOnly: Boolean,
            refsMap: MutableMap<String, DependencyRef>,
            visitedSourceSets: MutableSet<String>
        ) {
            // Returns early when the set was already visited, which also stops cycles.
            if (!visitedSourceSets.add(currentSet)) return

            // An unknown source set contributes nothing.
            val deps = allDeps[currentSet] ?: return

            // Only module dependencies are handled here; external ones go through
            // processExternalDependencies.
            deps.filterIsInstance<YamlParser.RawModuleDependency>().forEach { rawDep ->
                val rawId = rawDep.id
                // Entries whose id is not a module reference are skipped.
                val moduleRef = LumePaths.extractModuleReference(rawId) ?: return@forEach

                // Deriving flags for this specific path
                val pathIsCompile = if (isRuntimeOnly) false else rawDep.compile
                val pathIsRuntime = if (isCompileOnly) false else rawDep.runtime
                val pathExported = if (isRuntimeOnly || isCompileOnly) false else rawDep.exported

                // For module-to-module dependencies, we use the module reference without version
                val actualId = if (rawId.startsWith("testFixtures(")) "testFixtures($moduleRef)" else moduleRef

                // A module reached more than once has its flags merged instead of overwritten.
                val existingRef = refsMap[actualId]
                if (existingRef == null) {
                    refsMap[actualId] = DependencyRef(
                        module = actualId,
                        compileFlag = LockCompileFlag.from(pathIsCompile, pathExported),
                        runtimeFlag = LockRuntimeFlag.from(pathIsRuntime)
                    )
                } else {
                    refsMap[actualId] = existingRef.copy(
                        compileFlag = existingRef.compileFlag.merge(LockCompileFlag.from(pathIsCompile, pathExported)),
                        runtimeFlag = existingRef.runtimeFlag.merge(LockRuntimeFlag.from(pathIsRuntime))
                    )
                }

                // Pull in the upstream module's locked dependencies if we have its lockfile.
                // Scope is narrowed through the isRuntimeOnly and isCompileOnly flags.
                val modLock = localModuleLocks[moduleRef]
                // Only modules whose lockfile mergeUpstreamLocks loaded contribute transitive
                // entries.
                if (modLock != null) {
                    // testFixtures dependencies read the upstream 'testFixtures' source set, others read 'main'.
                    val sourceSetName = if (rawId.startsWith("testFixtures(")) "testFixtures" else "main"
                    // Returns to the next raw dependency when the upstream lock lacks that source
                    // set; the module ref itself is already recorded.
                    val deps = modLock.sourceSets[sourceSetName] ?: return@forEach

                    deps.forEach { nestedRef ->
                        // Exposure flags for this specific path
                        val pathIsRuntimeOnly = isRuntimeOnly || !rawDep.compile
                        val pathIsCompileOnly = isCompileOnly || !rawDep.runtime

                        // Only PUBLIC upstream flags propagate, so entries the upstream module
                        // holds privately stay out.
                        val nestedCompile = if (pathIsRuntimeOnly) false else nestedRef.compileFlag == LockCompileFlag.PUBLIC
                        val nestedRuntime = if (pathIsCompileOnly) false else nestedRef.runtimeFlag == LockRuntimeFlag.PUBLIC
                        val nestedExported = if (pathIsRuntimeOnly || pathIsCompileOnly) false else {
                            // An upstream 'exported' dependency only remains 'exported' at 
                            // the current level if it was ALSO 'api' for the current module.
                            if (rawDep.exported) nestedRef.compileFlag == LockCompileFlag.PUBLIC else false
                        }

                        // Nested refs that end with neither flag are dropped.
                        if (nestedCompile || nestedRuntime) {
                            // Normalize the ID to use the currently resolved version for THIS project.
                            val normalizedId = nestedRef.id?.let { nId ->
                                val nCoord = MavenCoordinate.parse(nId)
                                // Rewrites the upstream id to this module's chosen version. If
                                // upstream locked g:a:1.0 and g:a:1.3 won here, the key becomes
                                // g:a:1.3.
                                dependenciesById.values.find { res ->
                                    val rCoord = MavenCoordinate.parse(res.id)
                                    rCoord.groupId == nCoord.groupId &&
                                            rCoord.artifactId == nCoord.artifactId &&
                                            rCoord.classifier == nCoord.classifier
                                }?.id ?: nId
                            }

                            // Falls back to the module name for module refs; refs with neither id
                            // nor module are skipped.
                            val key = normalizedId ?: nestedRef.module ?: return@forEach
                            val existing = refsMap[key]

                            // Merge logic: consumer scope (pathIsCompile/pathIsRuntime) vs producer's independent exposure (nestedCompile/nestedRuntime)
                            val currentCompile = LockCompileFlag.from(nestedCompile, nestedExported)
                            val currentRuntime = LockRuntimeFlag.from(nestedRuntime)

                            if (existing == null) {
                                refsMap[key] = DependencyRef(normalizedId, nestedRef.module, currentCompile, currentRuntime)
                            } else {
                                // Merging: we want the strongest possible visibility across ALL paths to this dependency.
                                refsMap[key] = existing.copy(
                                    compileFlag = existing.compileFlag.merge(currentCompile),
                                    runtimeFlag = existing.runtimeFlag.merge(currentRuntime)
                                )
                            }
                        }
                    }
                }
            }
        }

        private fun processExternalDependencies(sourceSet: String, refsMap: MutableMap<String, DependencyRef>) {
            // Source sets without external declarations add nothing here.
            val externalDeps = externalDepsPerSourceSet[sourceSet] ?: return
            externalDeps.forEach { rawDep ->
                try {
                    // A malformed coordinate throws IllegalArgumentException. It is reported at
                    // the catch below, and the loop continues with the next declaration.
                    val coord = LumeDependencyResolver.parseCoordinate(rawDep.id)

                    // 1. Resolve the authoritative version from the resolution graph (all nodes for this coordinate)
                    val def = dependenciesById.values
                        .filter { d ->
                            val dCoord = MavenCoordinate.parse(d.id)
                            // Also accepts platform-suffixed artifacts, so a declared g:foo
                            // matches a resolved g:foo-jvm:1.2. The highest version wins, and ties
                            // go to the longer id.
                            dCoord.groupId == coord.groupId &&
                                    (dCoord.artifactId == coord.artifactId || dCoord.artifactId.removeSuffix("-jvm").removeSuffix("-android") == coord.artifactId) &&
                                    dCoord.classifier == coord.classifier
                        }
                        .maxWithOrNull(
                            compareBy<DependencyDef> { MavenVersion(it.resolvedVersion ?: "0") }
                                .thenBy { it.id.length } // Prefer IDs with more detail (like classifiers/extensions)
                        )

                    // With no resolved match, the id is rebuilt from the declaration; g:a without
                    // a version becomes g:a:unknown.
                    val actualId = def?.id ?: (coord.groupId + ":" + coord.artifactId + ":" + (if (coord.version.isEmpty()) "unknown" else coord.version) + (if (coord.classifier != null) ":" + coord.classifier else ""))

                    val existingRef = refsMap[actualId]
                    // Direct declarations take their flags straight from the yaml, with no path
                    // narrowing.
                    val depCompile = LockCompileFlag.from(rawDep.compile, rawDep.exported)
                    val depRuntime = LockRuntimeFlag.from(rawDep.runtime)

                    if (existingRef == null) {
                        refsMap[actualId] = DependencyRef(actualId, compileFlag = depCompile, runtimeFlag = depRuntime)
                    } else {
                        refsMap[actualId] = existingRef.copy(
                            compileFlag = existingRef.compileFlag.merge(depCompile),
                            runtimeFlag = existingRef.runtimeFlag.merge(depRuntime)
                        )
                    }

                    // Graph Closure for external dependencies
                    // We use the resolved definition of this entry to find its transitives from the core graph
                    val rootDef = dependenciesById[actualId]
                    // Only ids present in dependenciesById have transitives, so fallback ids get
                    // no closure.
                    if (rootDef != null) {
                        // Breadth-first walk; inQueue keeps an id from being queued twice while it
                        // is pending.
                        val queue = ArrayDeque<String>()
                        val inQueue = mutableSetOf<String>()

                        // Initial: Add direct transitives of the current entry
                        val currentRef = refsMap[actualId]!!
                        rootDef.transitiveDependencies.forEach { tId ->
                            addTransitive(refsMap, inQueue, queue, currentRef, tId)
                        }

                        // An id is put back on the queue only when addTransitive changes its
                        // flags.
                        while (queue.isNotEmpty()) {
                            val depId = queue.removeFirst()
                            inQueue.remove(depId)
                            // Ids with no ref or no resolved definition end their branch of the
                            // walk.
                            val depRef = refsMap[depId] ?: continue
                            val currentDef = dependenciesById[depId] ?: continue

                            currentDef.transitiveDependencies.forEach { tId ->
                                addTransitive(refsMap, inQueue, queue, depRef, tId)
                            }
                        }
                    }
                } catch (e: IllegalArgumentException) {
                    reporter.report(
                        "InvalidConfiguration",
                        Severity.ERROR,
                        "Invalid dependency coordinate: ${rawDep.id} - ${e.message}",
                        location = ProblemLocation(moduleFile)
                    )
                }
            }
        }

        /**
         * Adds or strengthens one transitive entry derived from baseRef and queues it for further
         * expansion when anything changed.
         */
        private fun addTransitive(
            refsMap: MutableMap<String, DependencyRef>,
            inQueue: MutableSet<String>,
            queue: ArrayDeque<String>,
            baseRef: DependencyRef,
            tId: String
        ) {
            val tCoord = MavenCoordinate.parse(tId)

            // Use the winning resolved version of the same artifact if there is one
            val actualTId = dependenciesById.values.find { d ->
                val dCoord = MavenCoordinate.parse(d.id)
                dCoord.groupId == tCoord.groupId &&
                        dCoord.artifactId == tCoord.artifactId &&
                        dCoord.classifier == tCoord.classifier
            }?.id ?: tId

            // Implicit transitives are PRIVATE on the compile path and inherit the runtime flag.
            val transitiveCompile = if (baseRef.compileFlag != LockCompileFlag.OFF) LockCompileFlag.PRIVATE else LockCompileFlag.OFF
            val transitiveRuntime = baseRef.runtimeFlag

            val existingTRef = refsMap[actualTId]
            // A new transitive is recorded and queued so its own transitives are visited.
            if (existingTRef == null) {
                refsMap[actualTId] = DependencyRef(actualTId, compileFlag = transitiveCompile, runtimeFlag = transitiveRuntime)
                if (inQueue.add(actualTId)) queue.add(actualTId)
            } else {
                val mergedCompile = existingTRef.compileFlag.merge(transitiveCompile)
                val mergedRuntime = existingTRef.runtimeFlag.merge(transitiveRuntime)
                // Unchanged flags do not re-queue the entry, so shared subgraphs are not expanded
                // again.
                if (mergedCompile != existingTRef.compileFlag || mergedRuntime != existingTRef.runtimeFlag) {
                    refsMap[actualTId] = existingTRef.copy(compileFlag = mergedCompile, runtimeFlag = mergedRuntime)
                    if (inQueue.add(actualTId)) queue.add(actualTId)
                }
            }
        }
    }
}
