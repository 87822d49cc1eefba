/*
 * Shows dependency-resolution progress, either as sub-tasks on a ProgressSink or as bars in one
 * Mordant multi-bar animation that every listener instance shares, and falls back to occasional
 * println lines on non-interactive terminals. The companion owns that animation, its animator
 * thread and atomic counters, so the caps of 5 module bars and 10 download bars apply across all
 * instances; anything over a cap is counted into a single summary line. Calls are expected in the
 * order onResolutionStarted, then progress and download events, then onResolutionCompleted: start
 * registers the instance in globalActiveResolutions and completion unregisters it, and the last
 * one to leave stops and clears the animation. Bar updates are throttled to one per 50 ms per
 * task. report() pauses the animation, forwards the problem with a location filled in where
 * possible, and resumes it.
 */
package org.melrator.cli.api.progress

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.github.ajalt.mordant.animation.progress.MultiProgressBarAnimation
import com.github.ajalt.mordant.animation.progress.ProgressTask
import com.github.ajalt.mordant.animation.progress.ThreadProgressAnimator
import com.github.ajalt.mordant.animation.progress.animateOnThread
import com.github.ajalt.mordant.animation.progress.execute
import com.github.ajalt.mordant.animation.progress.removeTask
import com.github.ajalt.mordant.rendering.TextAlign
import com.github.ajalt.mordant.terminal.Terminal
import com.github.ajalt.mordant.widgets.progress.ProgressBarDefinition
import com.github.ajalt.mordant.widgets.progress.completed
import com.github.ajalt.mordant.widgets.progress.percentage
import com.github.ajalt.mordant.widgets.progress.progressBar
import com.github.ajalt.mordant.widgets.progress.progressBarContextLayout
import com.github.ajalt.mordant.widgets.progress.text
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListSet
import java.util.concurrent.atomic.AtomicInteger
import org.melrator.cli.api.LumeTerminal
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository

/**
 * A non-null progressSink switches every bar to the sink and turns off the animation. A null
 * terminal prints nothing and draws nothing.
 */
class ResolutionProgressListener(
    private val terminal: LumeTerminal? = null,
    private val title: String = "Resolving dependencies...",
    private val projectDir: File? = null,
    private val parentReporter: ProblemReporter,
    private val progressSink: ProgressSink? = null
) : ResolutionListener {

    /**
     * Volatile because report() may run on a different thread than the reader of hasErrors. It is
     * only ever set to true, never back to false.
     */
    @Volatile
    private var _hasErrors: Boolean = false
    override val hasErrors: Boolean get() = _hasErrors

    /**
     * Raw counts from the resolver. They drive the phase percentage, the plain-text progress lines
     * and the final summary message.
     */
    private var resolvedItems = 0
    private var downloadedItems = 0
    private var totalDependencies = 0
    private var isDownloading = false
    /**
     * True once this instance has been counted in globalActiveResolutions. onResolutionCompleted
     * checks it so that the instance unregisters only once.
     */
    private var animatorContributed = false
    /**
     * True while this instance is counted in totalHiddenModules because every module slot was
     * taken when it tried to add its bar.
     */
    private var isHiddenModule = false
    /**
     * Uses the companion's monitor, so instance and companion blocks serialize on one lock and can
     * nest because Java monitors are reentrant.
     */
    private val animLock = globalAnimLock

    /**
     * Null until a module slot was free. Holds the shared animation and this instance's overall
     * bar.
     */
    private var overallTaskPair: Pair<MultiProgressBarAnimation, ProgressTask<String>>? = null
    /**
     * Keyed by getDownloadKey. The animation half of the pair is null in sink mode, where the sink
     * owns the task.
     */
    private val downloadTasks = ConcurrentHashMap<String, Pair<MultiProgressBarAnimation?, ProgressTask<String>>>()
    /**
     * Keys of downloads that arrived while all download slots were full. Each key is counted
     * exactly once in totalHiddenDownloads.
     */
    private val hiddenDownloadKeys = ConcurrentSkipListSet<String>()
    
    // Throttling state
    private var lastOverallUpdateTime = 0L
    /**
     * Last time each download key's bar was updated, for per-key throttling. Entries are dropped
     * when the download ends.
     */
    private val lastDownloadUpdateTimes = ConcurrentHashMap<String, Long>()
    private val UPDATE_INTERVAL_MS = 50L

    /**
     * Does nothing in sink mode. The first call registers the instance through startGlobalAnim;
     * later calls only make sure the animator thread is running.
     */
    private fun startAnim() {
        if (progressSink != null) return
        synchronized(animLock) {
            if (!animatorContributed) {
                animatorContributed = true
                startGlobalAnim(terminal)
            } else {
                triggerAnim(terminal)
            }
        }
    }

    private fun updateOverallTask() {
        if (progressSink != null) {
            // Example: 30 resolved of 120 gives 0.25. A zero total reports 0 instead of dividing
            // by it.
            val percentage = if (totalDependencies > 0) resolvedItems.toFloat() / totalDependencies else 0.0f
            progressSink.updatePhaseProgress(percentage)
            return
        }

        synchronized(animLock) {
            // getAnim returns null for a null or non-interactive terminal, so nothing is drawn in
            // that case.
            val anim = getAnim(terminal) ?: return
            // The bar is created lazily on the first update. If 5 module bars already exist, the
            // instance counts itself as hidden once and retries on every later update. When a slot
            // frees, it takes the slot and removes itself from the hidden count.
            if (overallTaskPair == null) {
                val currentModules = moduleTasksCount.get()
                if (currentModules < MAX_MODULE_TASKS) {
                    // A null total makes the bar indeterminate until the number of roots is known.
                    val task = anim.addTask(mainLayout, title, if (totalDependencies > 0) totalDependencies.toLong() else null)
                    overallTaskPair = anim to task
                    moduleTasksCount.incrementAndGet()
                    if (isHiddenModule) {
                        totalHiddenModules.decrementAndGet()
                        isHiddenModule = false
                    }
                } else if (!isHiddenModule) {
                    totalHiddenModules.incrementAndGet()
                    isHiddenModule = true
                }
                updateSummaryTask(terminal)
            }
            
            triggerAnim(terminal)
            
            // Updates arriving within 50 ms of the last applied one are dropped. The exact final
            // count is written in onResolutionCompleted.
            val now = System.currentTimeMillis()
            if (now - lastOverallUpdateTime > UPDATE_INTERVAL_MS) {
                overallTaskPair?.second?.update {
                    total = if (totalDependencies > 0) totalDependencies.toLong() else null
                    completed = resolvedItems.toLong()
                }
                lastOverallUpdateTime = now
            }
        }
    }

    private fun printProgress() {
        // Only an explicitly non-interactive terminal stops here. A null terminal still continues,
        // so sink updates still flow.
        if (terminal?.info?.interactive == false) return
        updateOverallTask()
    }

    /**
     * The key joins the coordinate's string form, the version and the file name, so the same file
     * under two versions gets two separate tasks.
     */
    private fun getDownloadKey(coordinate: MavenCoordinate, version: String, fileName: String) =
        "$coordinate:$version:$fileName"

    /**
     * Registers directly through startGlobalAnim and sets animatorContributed, so later startAnim
     * calls only trigger the animator. The flag is set even in sink mode, where no registration
     * happens.
     */
    override fun onResolutionStarted(totalDependencies: Int) {
        if (progressSink == null) startGlobalAnim(terminal)
        animatorContributed = true
        resolvedItems = 0
        downloadedItems = 0
        isDownloading = false
        this@ResolutionProgressListener.totalDependencies = totalDependencies
        
        if (terminal?.info?.interactive != true) {
            terminal?.println("    $title")
        }
        printProgress()
    }

    override fun onResolutionProgress(resolvedCount: Int, totalCount: Int) {
        resolvedItems = resolvedCount
        totalDependencies = totalCount
        
        if (terminal?.info?.interactive != true) {
            // On plain terminals a line is printed every 200 resolved items, for example at 200
            // and 400.
            if (resolvedCount > 0 && resolvedCount % 200 == 0) {
                terminal?.println("    $title ($resolvedCount/$totalCount resolved...)")
            }
        } else {
            // On interactive terminals, every 50th count re-checks that the animator thread is
            // running.
            if (resolvedCount % 50 == 0) triggerAnim(terminal)
        }
        printProgress()
    }

    override fun onDependencyResolved(coordinate: MavenCoordinate, version: String) {
        printProgress()
    }

    override fun onDownloadStarted(coordinate: MavenCoordinate, version: String, fileName: String, repository: MavenRepository) {
        // isDownloading records that at least one download happened. It decides which form the
        // final message takes.
        if (!isDownloading) {
            isDownloading = true
            if (terminal?.info?.interactive != true) {
                terminal?.println("      $title (Downloading...)")
            }
        }
        
        val key = getDownloadKey(coordinate, version, fileName)
        
        // In sink mode the same slot cap and shared counters apply, but the tasks live in the
        // sink.
        if (progressSink != null) {
            synchronized(animLock) {
                // A repeated start for the same key replaces its task. The old one, shown or hidden,
                // is removed and uncounted first, so each key holds at most one slot.
                val existing = downloadTasks.remove(key)
                if (existing != null) {
                    progressSink.removeSubTask(existing.second)
                    downloadTasksCount.decrementAndGet()
                }
                if (hiddenDownloadKeys.remove(key)) totalHiddenDownloads.decrementAndGet()
                
                if (downloadTasksCount.get() < MAX_DOWNLOAD_TASKS) {
                    // addSubTask may return null. The key is then neither shown nor hidden, so
                    // later progress events for it are ignored.
                    val task = progressSink.addSubTask(downloadLayout, fileName, null)
                    if (task != null) {
                        downloadTasks[key] = null to task
                        downloadTasksCount.incrementAndGet()
                    }
                } else {
                    hiddenDownloadKeys.add(key)
                    totalHiddenDownloads.incrementAndGet()
                }
            }
            return
        }

        synchronized(animLock) {
            // With no animation, the download is not tracked at all and the shared counters stay
            // unchanged.
            val anim = getAnim(terminal) ?: return
            
            // If a task for this exact key already exists, remove it first.
            val existing = downloadTasks.remove(key)
            if (existing != null) {
                existing.first?.removeTask(existing.second)
                downloadTasksCount.decrementAndGet()
            }
            if (hiddenDownloadKeys.remove(key)) totalHiddenDownloads.decrementAndGet()

            // Example: with 10 download bars visible, an 11th key goes into the hidden set and the
            // summary shows "1 more downloads...".
            if (downloadTasksCount.get() < MAX_DOWNLOAD_TASKS) {
                val task = anim.addTask(
                    downloadLayout,
                    fileName,
                    total = null // Start indeterminate
                )
                downloadTasks[key] = anim to task
                downloadTasksCount.incrementAndGet()
            } else {
                hiddenDownloadKeys.add(key)
                totalHiddenDownloads.incrementAndGet()
            }
            
            // Refresh the summary task
            updateSummaryTask(terminal)
            triggerAnim(terminal)
        }
    }

    override fun onDownloadProgress(coordinate: MavenCoordinate, version: String, fileName: String, bytesDownloaded: Long, totalBytes: Long) {
        val key = getDownloadKey(coordinate, version, fileName)
        
        synchronized(animLock) {
            // Only visible keys are updated here, throttled per key. Hidden keys fall through to
            // the promotion branch below.
            val taskPair = downloadTasks[key]
            if (taskPair != null) {
                val now = System.currentTimeMillis()
                val lastUpdate = lastDownloadUpdateTimes[key] ?: 0L
                if (now - lastUpdate > UPDATE_INTERVAL_MS) {
                    taskPair.second.update {
                        // A totalBytes of zero or less means the size is unknown, so the bar stays
                        // indeterminate.
                        total = if (totalBytes > 0) totalBytes else null
                        completed = bytesDownloaded
                    }
                    lastDownloadUpdateTimes[key] = now
                }
            } else if (hiddenDownloadKeys.contains(key)) {
                // If it was hidden but we now have a slot, promote it
                if (downloadTasksCount.get() < MAX_DOWNLOAD_TASKS) {
                    // A promoted task is created with its current size and byte count, so it
                    // appears already partly filled.
                    if (progressSink != null) {
                        val task = progressSink.addSubTask(downloadLayout, fileName, if (totalBytes > 0) totalBytes else null)
                        if (task != null) {
                            task.update { completed = bytesDownloaded }
                            downloadTasks[key] = null to task
                            downloadTasksCount.incrementAndGet()
                            hiddenDownloadKeys.remove(key)
                            totalHiddenDownloads.decrementAndGet()
                        }
                    } else {
                        val anim = getAnim(terminal)
                        if (anim != null) {
                            val task = anim.addTask(downloadLayout, fileName, if (totalBytes > 0) totalBytes else null)
                            task.update { completed = bytesDownloaded }
                            downloadTasks[key] = anim to task
                            downloadTasksCount.incrementAndGet()
                            hiddenDownloadKeys.remove(key)
                            totalHiddenDownloads.decrementAndGet()
                            updateSummaryTask(terminal)
                            // Unlike the start path, promotion also refreshes the summary and
                            // calls startAnim, which registers this instance if it has not
                            // registered yet.
                            startAnim() 
                        }
                    }
                }
            }
        }
    }

    override fun onDownloadCompleted(coordinate: MavenCoordinate, version: String, fileName: String) {
        // Counts every completion, including hidden and untracked downloads, so it can exceed the
        // number of bars ever shown.
        downloadedItems++
        
        if (terminal?.info?.interactive != true) {
            if (downloadedItems % 100 == 0) {
                terminal?.println("      $title ($downloadedItems downloads completed...)")
            }
        }
        
        val key = getDownloadKey(coordinate, version, fileName)
        synchronized(animLock) {
            val taskPair = downloadTasks.remove(key)
            lastDownloadUpdateTimes.remove(key)
            if (taskPair != null) {
                val (taskAnim, task) = taskPair
                task.update { 
                    // An indeterminate bar gets a total of 100 so that completed can equal total,
                    // showing 100% just before it is removed.
                    if (total == null) total = 100L
                    completed = total!!
                }
                
                if (progressSink != null) {
                    progressSink.removeSubTask(task)
                } else {
                    taskAnim?.removeTask(task)
                }
                downloadTasksCount.decrementAndGet()
            } else if (hiddenDownloadKeys.remove(key)) {
                totalHiddenDownloads.decrementAndGet()
            }
            
            // The summary exists only in animation mode, so the sink path skips the refresh.
            if (progressSink == null) {
                updateSummaryTask(terminal)
            }
        }
    }

    /**
     * A failure releases the slot or the hidden count exactly as a completion does, but it is not
     * counted in downloadedItems and the bar is not filled.
     */
    override fun onDownloadFailed(coordinate: MavenCoordinate, version: String, fileName: String, error: Exception) {
        val key = getDownloadKey(coordinate, version, fileName)
        synchronized(animLock) {
            val taskPair = downloadTasks.remove(key)
            lastDownloadUpdateTimes.remove(key)
            if (taskPair != null) {
                if (progressSink != null) {
                    progressSink.removeSubTask(taskPair.second)
                } else {
                    taskPair.first?.removeTask(taskPair.second)
                }
                downloadTasksCount.decrementAndGet()
            } else if (hiddenDownloadKeys.remove(key)) {
                totalHiddenDownloads.decrementAndGet()
            }
            if (progressSink == null) {
                updateSummaryTask(terminal)
            }
        }
    }

    /**
     * In sink mode, completion only reports the full phase. None of the animation bookkeeping
     * runs.
     */
    override fun onResolutionCompleted(resolvedCount: Int) {
        if (progressSink != null) {
            progressSink.updatePhaseProgress(1.0f)
        } else {
            synchronized(animLock) {
                // Mark the overall task as complete before removing it
                overallTaskPair?.second?.update { 
                    completed = totalDependencies.toLong() 
                }

                // Only an instance that registered releases its slot and decrements
                // globalActiveResolutions. This keeps a repeated completion from unbalancing the
                // shared counts.
                if (animatorContributed) {
                    val overallTaskWasPresent = overallTaskPair != null
                    if (overallTaskWasPresent) {
                        moduleTasksCount.decrementAndGet()
                    } else if (isHiddenModule) {
                        totalHiddenModules.decrementAndGet()
                        isHiddenModule = false
                    }

                    val currentOverallTask = overallTaskPair
                    if (currentOverallTask != null) {
                        val (anim, task) = currentOverallTask
                        anim.removeTask(task)
                    }
                    updateSummaryTask(terminal)
                    // Decrements the active count. When the last active resolution finishes, the
                    // animator thread stops and all bars are cleared.
                    stopGlobalAnim(true)
                    overallTaskPair = null
                    animatorContributed = false
                }
            }
        }

        // If nothing was resolved, downloaded or expected, no summary line is printed.
        if (resolvedItems == 0 && downloadedItems == 0 && totalDependencies == 0) return
        
        // Example: 120 resolved, 40 roots and 15 downloads give "Resolving dependencies... 120
        // resolved (from 40 roots), 15 downloaded (Done)".
        val totalStr = if (totalDependencies > 0) " (from $totalDependencies roots)" else ""
        val msg = if (isDownloading) {
            "    $title $resolvedItems resolved$totalStr, $downloadedItems downloaded (Done)"
        } else {
            "    $title $resolvedItems resolved$totalStr (Done)"
        }
        
        // The summary is printed only where no bars were drawn.
        if (terminal?.info?.interactive != true) {
            terminal?.println(msg)
        }
    }

    override fun report(id: String, severity: Severity, message: String, cause: Throwable?, location: ProblemLocation?, detail1: Any?, detail2: Any?) {
        if (severity == Severity.ERROR || severity == Severity.FATAL) _hasErrors = true
        
        var effectiveLocation = location
        // With no location, the problem is attributed to lightbuild.yaml in the project directory
        // if that file exists.
        if (effectiveLocation == null && projectDir != null) {
            val lumeFile = File(projectDir, "lightbuild.yaml")
            if (lumeFile.exists()) {
                effectiveLocation = ProblemLocation(lumeFile)
            }
        }
        
        if (effectiveLocation != null && effectiveLocation.startLine == -1 && projectDir != null) {
            val locationFile = effectiveLocation.file
            if (locationFile.exists()) {
                val lines = locationFile.readLines()
                val coordinateRegex = "([\\w.-]+:[\\w.-]+:[\\w.-]+)".toRegex()
                val match = coordinateRegex.find(message)
                if (match != null) {
                    val coord = match.value
                    val lineIdx = lines.indexOfFirst { it.contains(coord) }
                    if (lineIdx != -1) {
                        effectiveLocation = effectiveLocation.copy(startLine = lineIdx + 1)
                    }
                }
            }
        }
        
        // The animator thread is stopped and the bars are cleared so the problem text is not
        // overwritten. resumeGlobalAnim then restarts the thread only while resolutions are still
        // active.
        suspendGlobalAnim()
        synchronized(animLock) {
            if (terminal?.info?.interactive == true) {
                getAnim(terminal)?.clear()
            }
            parentReporter.report(id, severity, message, cause, effectiveLocation, detail1, detail2)
        }
        resumeGlobalAnim(terminal)
    }

    override fun onError(message: String, error: Exception?) {
        super.onError(message, error)
    }

    companion object {
        private const val KEEP_PROGRESS_ON_COMPLETE = false
        
        // Tuning: Limit visible tasks
        private const val MAX_MODULE_TASKS = 5
        /**
         * These caps are checked against the shared counters, so they limit bars across all
         * listeners together, not per instance.
         */
        private const val MAX_DOWNLOAD_TASKS = 10
        
        @Volatile
        private var globalAnim: MultiProgressBarAnimation? = null
        @Volatile
        private var globalAnimator: ThreadProgressAnimator? = null
        @Volatile
        private var globalTerminal: LumeTerminal? = null
        private val globalAnimLock = Any()
        /**
         * Number of listeners between start and completion, guarded by globalAnimLock. Zero means
         * the animation is idle.
         */
        private var globalActiveResolutions = 0
        
        /**
         * Visible module and download bars, and the overflow counts shown in the summary line.
         * Reset when the first resolution starts.
         */
        private val moduleTasksCount = AtomicInteger(0)
        private val downloadTasksCount = AtomicInteger(0)
        private val totalHiddenModules = AtomicInteger(0)
        private val totalHiddenDownloads = AtomicInteger(0)
        
        /**
         * The single overflow line. It exists only while something is hidden.
         */
        @Volatile
        private var summaryTask: ProgressTask<String>? = null
        
        private val summaryLayout = progressBarContextLayout<String> {
            text { context }
        }

        /**
         * Creates the animation when none exists, or replaces it when it is idle and a different
         * terminal asks. Any running animator is stopped first. The raw terminal is cast to a
         * Mordant Terminal.
         */
        private fun getAnim(terminal: LumeTerminal?): MultiProgressBarAnimation? {
            if (terminal == null || !terminal.info.interactive) return null
            synchronized(globalAnimLock) {
                if (globalAnim == null || (globalActiveResolutions == 0 && globalTerminal != terminal)) {
                    globalAnimator?.stop()
                    globalAnimator = null
                    globalAnim = MultiProgressBarAnimation(terminal.rawTerminal as Terminal)
                    globalTerminal = terminal
                }
                return globalAnim
            }
        }

        private fun startGlobalAnim(terminal: LumeTerminal?) {
            synchronized(globalAnimLock) {
                val anim = getAnim(terminal)
                // The first active resolution resets all slot and hidden counters and forgets the
                // summary task.
                if (globalActiveResolutions == 0) {
                    moduleTasksCount.set(0)
                    downloadTasksCount.set(0)
                    totalHiddenModules.set(0)
                    totalHiddenDownloads.set(0)
                    summaryTask = null
                }
                globalActiveResolutions++
                if (anim != null && globalAnimator == null) {
                    globalAnimator = anim.animateOnThread().also { it.execute() }
                }
            }
        }

        /**
         * Decrements the active count and clamps it at zero. Reaching zero stops the animator
         * thread, optionally clears the bars, and drops the summary task.
         */
        private fun stopGlobalAnim(clear: Boolean = true) {
            synchronized(globalAnimLock) {
                globalActiveResolutions--
                if (globalActiveResolutions <= 0) {
                    globalAnimator?.stop()
                    globalAnimator = null
                    if (clear) globalAnim?.clear()
                    globalActiveResolutions = 0
                    summaryTask = null
                }
            }
        }

        /**
         * Stops the animator thread without changing the active count, so resumeGlobalAnim can
         * restart it later.
         */
        private fun suspendGlobalAnim() {
            synchronized(globalAnimLock) {
                globalAnimator?.stop()
                globalAnimator = null
            }
        }

        private fun resumeGlobalAnim(terminal: LumeTerminal?) {
            synchronized(globalAnimLock) {
                val anim = getAnim(terminal)
                if (globalActiveResolutions > 0 && anim != null && globalAnimator == null) {
                    globalAnimator = anim.animateOnThread().also { it.execute() }
                }
            }
        }

        /**
         * Starts the animator thread only while some resolution is active and no thread is already
         * running.
         */
        private fun triggerAnim(terminal: LumeTerminal?) {
            synchronized(globalAnimLock) {
                val anim = getAnim(terminal)
                if (anim != null && globalAnimator == null && globalActiveResolutions > 0) {
                    globalAnimator = anim.animateOnThread().also { it.execute() }
                }
            }
        }

        /**
         * Example: 2 hidden modules and 3 hidden downloads give "2 more modules resolving... 3
         * more downloads...". trim removes the trailing space when only modules are hidden. When
         * both counts are zero, the summary line is removed.
         */
        private fun updateSummaryTask(terminal: LumeTerminal?) {
            synchronized(globalAnimLock) {
                val anim = getAnim(terminal) ?: return
                val hModules = totalHiddenModules.get()
                val hDownloads = totalHiddenDownloads.get()
                
                if (hModules <= 0 && hDownloads <= 0) {
                    summaryTask?.let { anim.removeTask(it) }
                    summaryTask = null
                    return
                }

                val msg = buildString {
                    if (hModules > 0) append("$hModules more modules resolving... ")
                    if (hDownloads > 0) append("$hDownloads more downloads...")
                }.trim()

                if (summaryTask == null) {
                    summaryTask = anim.addTask(summaryLayout, msg, null)
                    triggerAnim(terminal)
                } else {
                    summaryTask?.update { context = msg }
                }
            }
        }
        /**
         * The name is padded or cut to exactly 50 columns so the bars line up. The count shows "?"
         * while the total is unknown.
         */
        private val mainLayout = progressBarContextLayout<String> {
            text(TextAlign.LEFT) { context.padEnd(50).take(50) }
            percentage()
            progressBar()
            text { " ${completed}/${total ?: "?"}" }
        }

        /**
         * Same alignment as the module bar, with the completed amount shown as a byte count.
         */
        private val downloadLayout = progressBarContextLayout<String> {
            text(TextAlign.LEFT) { context.padEnd(50).take(50) }
            percentage()
            progressBar()
            completed("B")
        }
    }
}
