/*
 * Finds the modules under a project directory, orders them by their dependencies on each other,
 * and refreshes each module's resolved dependencies file, returning a process exit code. main sets
 * up a terminal and runs generateLocks inside a blocking coroutine. generateLocks parses the
 * arguments and locates the project root. It then builds an in-degree map and a dependents map
 * with buildModuleGraph and rejects cycles before any work starts. Modules that are ready go
 * through an unlimited channel to several worker coroutines, which report through a per-module
 * LocalReporter and release their dependents when done. The channel closes once the processed
 * count reaches the module total, which ends every worker loop.
 */
package org.melrator.cli.api

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.flags.Flags
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.github.ajalt.mordant.animation.progress.MultiProgressBarAnimation
import com.github.ajalt.mordant.animation.progress.ThreadProgressAnimator
import com.github.ajalt.mordant.animation.progress.animateOnThread
import com.github.ajalt.mordant.animation.progress.execute
import com.github.ajalt.mordant.rendering.AnsiLevel
import com.github.ajalt.mordant.rendering.TextAlign
import com.github.ajalt.mordant.rendering.TextColors
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.widgets.progress.completed
import com.github.ajalt.mordant.widgets.progress.percentage
import com.github.ajalt.mordant.widgets.progress.progressBar
import com.github.ajalt.mordant.widgets.progress.progressBarContextLayout
import com.github.ajalt.mordant.widgets.progress.text
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import java.util.logging.Level
import java.util.logging.Logger
import kotlin.system.exitProcess
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.melrator.cli.api.progress.ResolutionProgressListener
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository

/**
 * Main entry point for generating resolved dependencies for modules.
 * Usage: LockGeneratorMain <project-dir> [--cache <cache-dir>]
 */
object LockGeneratorMain {

    /**
     * generateLocks lowers this logger's level to WARNING, so info messages from it are hidden
     * during a run.
     */
    private val logger = Logger.getLogger(LockGeneratorMain::class.java.name)

    /**
     * Entry point.
     *
     * Parses arguments and initiates the dependency resolution generation process.
     *
     * @param args Command line arguments. Expected to be: `<project-dir> [--cache <cache-dir>]`
     */
    @JvmStatic
    fun main(args: Array<String>) {
        // The flag may appear anywhere, but generateLocks takes the first argument as the project
        // directory, so "--plain" has to come after it; the cache loop skips it as an unknown
        // token.
        val plain = args.contains("--plain")
        val terminal = Terminal(if (plain) AnsiLevel.NONE else AnsiLevel.ANSI256)
        terminal.addCursorResetShutdownHook(plain)
        // A zero exit code returns normally from main; only a nonzero code calls exitProcess.
        val exitCode = runBlocking(Dispatchers.Default) {
            generateLocks(args, MordantLumeTerminal(terminal))
        }
        if (exitCode != 0) exitProcess(exitCode)
    }

    /**
     * Generates resolved dependencies for all modules under the given root directory.
     *
     * It performs the following steps:
     * 1. Scans the project for all modules using [YamlParser].
     * 2. Builds a dependency graph of the modules to determine the build order.
     * 3. For each module, resolves its dependencies.
     * 4. Writes the updated resolved dependencies file alongside the module.
     *
     * @param args Command line arguments.
     * @param terminal The terminal to use for console output, or null for no output.
     * @param reporter The [ProblemReporter] to use.
     * @return 0 if successful, 1 if any errors occurred.
     */
    @JvmStatic
    fun generateLocks(
        args: Array<String>,
        terminal: LumeTerminal? = null,
        reporter: ProblemReporter = DefaultProblemReporter()
    ): Int {
        if (args.isEmpty()) {
            reporter.report("LockGeneratorUsage", Severity.ERROR, "Usage: LockGeneratorMain <project-dir> [--cache <cache-dir>]")
            return 1
        }

        val targetDir = File(args[0]).absoluteFile
        if (!targetDir.exists() || !targetDir.isDirectory) {
            reporter.report("LockGeneratorUsage", Severity.ERROR, "Project directory does not exist: ${targetDir.absolutePath}")
            return 1
        }

        var cacheDir: File? = null

        // "--cache" takes the next token as its value; a trailing "--cache" with no value, and any
        // other token, is skipped one step at a time. For ["proj", "--plain", "--cache", "c"]: i=1
        // skips, i=2 sets cacheDir to c and jumps to 4, and the loop ends.
        var i = 1
        while (i < args.size) {
            if (args[i] == "--cache" && i + 1 < args.size) {
                cacheDir = File(args[i + 1])
                i += 2
            } else {
                i++
            }
        }


        terminal?.println("Generating resolved dependencies for path ${targetDir.absolutePath}...")

        logger.level = Level.WARNING

        // Walks upward from targetDir, starting with targetDir itself, to the nearest directory
        // that holds project.lightbuild.yaml, or falls back to targetDir. Discovery, module names
        // and the resolution context are all relative to this root.
        val searchRoot = generateSequence(targetDir) { it.parentFile }
            .firstOrNull { File(it, "project.lightbuild.yaml").exists() } ?: targetDir

        // Keeps only modules whose canonical path lies under targetDir, so running in a subfolder
        // refreshes just that subtree while names still resolve against the root. Path.startsWith
        // compares whole path elements, so /a/bc is not counted as under /a/b.
        val allModuleDirs = YamlParser.discoverModuleDirs(searchRoot, reporter)
            .filter { it.canonicalFile.toPath().startsWith(targetDir.canonicalFile.toPath()) }

        if (allModuleDirs.isEmpty()) {
            terminal?.println("No Lume modules discovered in ${targetDir.absolutePath}.")
            // Discovery may have reported errors, such as a listed module folder that is missing.
            return if (reporter.hasErrors) 1 else 0
        }

        val resolutionContext = LockfileUpdater.createResolutionContext(
            searchRoot,
            reporter,
            cacheDir,
            mode = LockfileUpdater.UpdateMode.EXPLICIT
        )

        // Build dependency graph (topological traversal)
        val (inDegree, dependents) = buildModuleGraph(allModuleDirs, searchRoot, reporter)

        // Pre-check for cycles
        val inDegreeCopy = inDegree.mapValues { it.value.get() }.toMutableMap()
        // The cycle check runs on plain-int copies so the real AtomicInteger counters stay intact
        // for scheduling. Example: A depends on B and B depends on A, so both start at 1, the
        // queue starts empty, and visited 0 < 2 reports a cycle.
        val q = ArrayDeque<File>()
        inDegreeCopy.filter { it.value == 0 }.keys.forEach { q.add(it) }
        var visited = 0
        while (q.isNotEmpty()) {
            val u = q.removeFirst()
            visited++
            dependents[u]?.forEach { v ->
                val newDeg = (inDegreeCopy[v] ?: 0) - 1
                inDegreeCopy[v] = newDeg
                if (newDeg == 0) q.add(v)
            }
        }

        if (visited < allModuleDirs.size) {
            // Every module whose remaining count is still positive is listed, including modules
            // that only depend on a cycle without being part of one.
            val cycleModules = inDegree.keys
                .filter { (inDegreeCopy[it] ?: 0) > 0 }
                .map { it.name }
                .sorted()
            reporter.report(
                "CircularDependency",
                Severity.ERROR,
                "Circular dependency detected between modules: ${cycleModules.joinToString()}"
            )
            return 1
        }

        // Unlimited capacity means trySend never fails for lack of room, including the sends from
        // workers' finally blocks. The channel is seeded with modules that have no inner
        // dependencies.
        val readyQueue = Channel<File>(Channel.UNLIMITED)
        inDegree.filter { it.value.get() == 0 }.keys.forEach { readyQueue.trySend(it) }

        // The error flag, counter, lock and updated list are shared by all workers; the lock
        // guards terminal output, updatedLocks and forwarding to the shared reporter.
        val hasAnyErrors = AtomicBoolean(false)
        val processedCount = AtomicInteger(0)
        val lockForTerminal = Any()
        val updatedLocks = mutableListOf<String>()

        // Progress bars are used only when the terminal reports interactive output; otherwise
        // workers print a plain line per module, and a null terminal prints nothing.
        val anim = if (terminal?.info?.outputInteractive == true) {
            MultiProgressBarAnimation(terminal.rawTerminal as Terminal)
        } else null

        val overallTask = anim?.let {
            val layout = progressBarContextLayout<String>(alignColumns = true) {
                // The label is padded to 25 characters and then cut to its last 25, so the column
                // keeps a fixed width and a longer label loses its beginning.
                text(TextAlign.RIGHT) { context.padStart(25).takeLast(25) }
                percentage()
                progressBar()
                completed()
            }
            it.addTask(layout, "Resolving modules...", total = allModuleDirs.size.toLong())
        }

        // The animation runs on its own thread and is stopped and cleared in the finally block
        // below.
        val animator = anim?.animateOnThread()?.also { it.execute() }

        try {
            runBlocking {
                coroutineScope {
                    // The worker count is the processor count clamped to 1..16: 32 cores give 16
                    // workers, 4 cores give 4.
                    val parallelism = Runtime.getRuntime().availableProcessors().coerceIn(1, 16)

                    repeat(parallelism) {
                        launch(Dispatchers.Default) {
                            // Iterating the channel suspends until a module is ready and ends once
                            // the channel is closed.
                            for (modDir in readyQueue) {
                                // Create a local reporter for this module to avoid concurrency issues
                                val localReporter = LocalReporter(reporter, lockForTerminal, animator, anim)

                                try {

                                    // After any error, the remaining modules are skipped, but the
                                    // finally block still runs. This keeps the processed count
                                    // rising to the total so the channel closes and idle workers
                                    // stop waiting.
                                    if (hasAnyErrors.get()) continue

                                    // Comparing with false separates non-interactive output from a
                                    // null terminal, which has no output at all.
                                    if (terminal?.info?.outputInteractive == false) {
                                        synchronized(lockForTerminal) {
                                            terminal.println("  Processing module: ${modDir.name}")
                                        }
                                    }

                                    val modFile = File(modDir, "lightbuild.yaml")
                                    // This parse only checks for errors before resolution starts;
                                    // its result is discarded.
                                    YamlParser.parseModule(modFile, localReporter, !Flags.skipSchemaValidation)

                                    if (localReporter.hasErrors) {
                                        hasAnyErrors.set(true)
                                    } else {
                                        val listenerFactory = createListenerFactory(terminal, localReporter)

                                        // The shared context is copied with this module's reporter
                                        // and listener factory, so problems and progress from
                                        // resolution go through the local reporter.
                                        val result = LockfileUpdater.updateLockfile(
                                            modDir,
                                            resolutionContext.copy(
                                                reporter = localReporter,
                                                listenerFactory = listenerFactory
                                            ),
                                            validateSchema = !Flags.skipSchemaValidation
                                        )

                                        if (result == LockfileUpdater.UpdateResult.ERROR) {
                                            hasAnyErrors.set(true)
                                        }
                                        // Only UPDATED results are listed. The path is added under
                                        // the lock because updatedLocks is a plain list shared by
                                        // all workers.
                                        if (result == LockfileUpdater.UpdateResult.UPDATED) {
                                            val lockFile = File(modDir, "resolved.deps")

                                            synchronized(lockForTerminal) {
                                                updatedLocks.add(lockFile.absolutePath)
                                            }

                                            // Feedback during processing loop
                                            if (terminal?.info?.outputInteractive == false && lockFile.exists()) {
                                                synchronized(lockForTerminal) {
                                                    terminal.println("  Wrote resolved dependencies: ${lockFile.absolutePath}")
                                                }
                                            }
                                        }
                                    }

                                    // Catches errors reported during updateLockfile even when it
                                    // did not return ERROR.
                                    if (localReporter.hasErrors) {
                                        hasAnyErrors.set(true)
                                    }
                                } catch (e: CancellationException) {
                                    // Cancellation is rethrown so coroutine cancellation is not
                                    // recorded as a module failure.
                                    throw e
                                } catch (e: Exception) {
                                    // Any other exception becomes an error for this module and
                                    // stops later modules from starting.
                                    localReporter.report(
                                        "DependencyResolutionError",
                                        Severity.ERROR,
                                        "Failed to process module ${modDir.name}: ${e.message}",
                                    )
                                    hasAnyErrors.set(true)
                                } finally {
                                    // Dependents are released even when this module failed or was
                                    // skipped. decrementAndGet reaches 0 for exactly one caller,
                                    // so each dependent is queued once.
                                    dependents[modDir]?.forEach { dep ->
                                        if (inDegree[dep]?.decrementAndGet() == 0) {
                                            readyQueue.trySend(dep)
                                        }
                                    }
                                    // The counter rises once per module taken from the channel.
                                    // With 3 modules, the third increment closes the channel, the
                                    // workers' loops end, and coroutineScope returns.
                                    val processed = processedCount.incrementAndGet()
                                    overallTask?.update { completed = processed.toLong() }

                                    if (processed == allModuleDirs.size) {
                                        readyQueue.close()
                                    }
                                }
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // An exception escaping the worker scope is printed and counted as a failure.
            hasAnyErrors.set(true)
            terminal?.println(TextColors.red("Dependency resolution exception: $e"))
        } finally {
            // The animation is stopped and cleared before the results are printed, so the summary
            // is not drawn over.
            animator?.stop()
            anim?.clear()
        }

        // The shared reporter also holds errors from discovery and from parsing during graph
        // building, which no worker saw.
        if (hasAnyErrors.get() || reporter.hasErrors) return 1

        printResults(updatedLocks, terminal)
        return 0
    }

    private fun printResults(updatedLocks: List<String>, terminal: LumeTerminal?) {
        if (updatedLocks.isEmpty()) {
            terminal?.println("All resolved dependencies were already up to date.")
        } else {
            // One entry prints "1 resolved dependencies file was updated:"; three print "3
            // resolved dependencies files were updated:".
            val plural = if (updatedLocks.size == 1) "" else "s"
            val were = if (updatedLocks.size == 1) "was" else "were"
            terminal?.println("${updatedLocks.size} resolved dependencies file$plural $were updated:")
            // Paths are sorted so the output does not depend on the order in which workers
            // finished.
            updatedLocks.sorted().forEach {
                terminal?.println("- $it")
            }
        }
        terminal?.println(TextColors.green("Dependency resolution complete."))
    }

    /**
     * Returns, for each module, the number of distinct discovered modules it depends on, plus a
     * map from each module to the modules that depend on it.
     */
    private fun buildModuleGraph(
        allModuleDirs: List<File>,
        projectRoot: File,
        reporter: ProblemReporter
    ): Pair<MutableMap<File, AtomicInteger>, MutableMap<File, MutableList<File>>> {
        // 1. Map directories to module names
        val dirToName = allModuleDirs.associateWith { dir ->
            LumePaths.normalizeModuleName(projectRoot.toPath().relativize(dir.toPath()).toString().replace('\\', '/'))
        }
        // Reverses the name map; if two directories normalize to the same name, the later entry
        // wins.
        val nameToDir = dirToName.entries.associate { it.value to it.key }

        val inDegree = mutableMapOf<File, AtomicInteger>()
        val dependents = mutableMapOf<File, MutableList<File>>()

        allModuleDirs.forEach { dir ->
            val modFile = File(dir, "lightbuild.yaml")
            val deps = mutableListOf<File>()

            // A directory without lightbuild.yaml gets an in-degree of 0 and no edges.
            if (modFile.exists()) {
                // Schema validation is off here; workers parse again later with validation
                // controlled by the flag.
                val (modConfig, rawMap) = YamlParser.parseModule(modFile, reporter, validateSchema = false)

                // 2. Extract dependency IDs from all sources (dependencies field)
                val dependencies = YamlParser.extractAllDependencies(modConfig, rawMap)
                // IDs from every dependency group are flattened and deduplicated.
                val depIds = dependencies.values.flatten().map { it.id }.distinct()

                // 3. Resolve ID to directory if it points to an inner module
                depIds.forEach { id ->
                    val normalized = LumePaths.extractModuleReference(id) ?: return@forEach
                    // IDs that are not module references, or that name a module outside the
                    // discovered set, add no edge, so they never hold up scheduling.
                    nameToDir[normalized]?.let { depDir -> deps.add(depDir) }
                }
            }

            // Deduplication keeps the in-degree equal to the number of dependents entries that
            // point to this module, one per pair.
            val distinctDeps = deps.distinct()
            inDegree[dir] = AtomicInteger(distinctDeps.size)
            distinctDeps.forEach { dep ->
                dependents.getOrPut(dep) { mutableListOf() }.add(dir)
            }
        }
        return Pair(inDegree, dependents)
    }

    /**
     * Creates a factory function that returns a [ResolutionListener] for given scope.
     *
     * The listener reports events to the [terminal].
     *
     * @param terminal The terminal to use for console output.
     * @param localReporter A local reporter to use for reporting errors.
     */
    fun createListenerFactory(
        terminal: LumeTerminal?,
        localReporter: ResolutionListener
    ): (String?) -> ResolutionListener {
        // With a terminal, each scope gets its own progress listener labelled "  Resolving
        // compile..." for scope "compile" or "  Resolving..." for null; without one, the local
        // reporter itself serves every scope.
        return if (terminal != null) {
            { scope ->
                val scopeStr = if (scope != null) " $scope" else ""
                val progressListener = ResolutionProgressListener(terminal, "  Resolving$scopeStr...", null, localReporter)
                // The wrapper makes hasErrors also consult the local reporter.
                ForwardingResolutionListener(localReporter, progressListener)
            }
        } else {
            { localReporter }
        }
    }

    /**
     * Problem reports and progress events go to the secondary listener, which forwards problems to
     * its parent (the main one); `hasErrors` is true if either has errors.
     */
    private class ForwardingResolutionListener(
        private val main: ResolutionListener,
        private val secondary: ResolutionListener
    ) : ResolutionListener {
        /**
         * Reports go only to the secondary listener; the main listener gets no direct call here.
         */
        override fun report(
            id: String,
            severity: Severity,
            message: String,
            cause: Throwable?,
            location: ProblemLocation?,
            detail1: Any?,
            detail2: Any?
        ) {
            secondary.report(id, severity, message, cause, location, detail1, detail2)
        }

        /**
         * Reports errors if either wrapped listener has recorded one.
         */
        override val hasErrors: Boolean get() = main.hasErrors || secondary.hasErrors

        /**
         * Progress and download callbacks go only to the secondary listener.
         */
        override fun onResolutionStarted(totalDependencies: Int) = secondary.onResolutionStarted(totalDependencies)
        override fun onResolutionProgress(resolvedCount: Int, totalCount: Int) =
            secondary.onResolutionProgress(resolvedCount, totalCount)

        override fun onDependencyResolved(coordinate: MavenCoordinate, version: String) =
            secondary.onDependencyResolved(coordinate, version)

        override fun onDownloadStarted(
            coordinate: MavenCoordinate,
            version: String,
            fileName: String,
            repository: MavenRepository
        ) = secondary.onDownloadStarted(coordinate, version, fileName, repository)

        override fun onDownloadProgress(
            coordinate: MavenCoordinate,
            version: String,
            fileName: String,
            bytesDownloaded: Long,
            totalBytes: Long
        ) = secondary.onDownloadProgress(coordinate, version, fileName, bytesDownloaded, totalBytes)

        override fun onDownloadCompleted(coordinate: MavenCoordinate, version: String, fileName: String) =
            secondary.onDownloadCompleted(coordinate, version, fileName)

        override fun onDownloadFailed(coordinate: MavenCoordinate, version: String, fileName: String, error: Exception) =
            secondary.onDownloadFailed(coordinate, version, fileName, error)

        override fun onResolutionCompleted(resolvedCount: Int) = secondary.onResolutionCompleted(resolvedCount)
    }

    /**
     * Records whether this module saw an error or fatal problem and forwards every report to the
     * shared reporter.
     */
    private class LocalReporter(
        private val parentReporter: ProblemReporter,
        private val terminalLock: Any,
        private val animator: ThreadProgressAnimator?,
        private val anim: MultiProgressBarAnimation?
    ) : ResolutionListener {
        /**
         * Once set to true, this stays true; nothing here resets it.
         */
        override var hasErrors: Boolean = false

        override fun report(
            id: String,
            severity: Severity,
            message: String,
            cause: Throwable?,
            location: ProblemLocation?,
            detail1: Any?,
            detail2: Any?
        ) {
            if (severity == Severity.ERROR || severity == Severity.FATAL) {
                hasErrors = true
            }
            // The animation is stopped, the report is forwarded, and then the animation restarts,
            // all under the shared lock. This keeps reports from being drawn over the progress
            // bars and from interleaving between workers.
            synchronized(terminalLock) {
                animator?.stop()
                anim?.clear()
                parentReporter.report(id, severity, message, cause, location, detail1, detail2)
                animator?.execute()
            }
        }
    }
}
