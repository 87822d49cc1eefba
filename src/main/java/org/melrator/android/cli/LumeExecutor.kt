package org.melrator.android.cli

import java.io.File
import org.melrator.android.cli.context.LumeContext
import org.melrator.android.cli.distribution.LumeDistributionDownloader

class LumeExecutor(
    private val lumeContext: LumeContext,
    private val distributionDownloader: LumeDistributionDownloader,
    private val invokedFromIde: Boolean = false,
    private val plainOutput: Boolean = false,
) {

    /**
     * Builds the given targets in the project.
     * @param targets The list of targets to build.
     */
    fun build(
        targets: List<String> = emptyList(),
        executionOutputListener: ((String) -> Unit)? = null,
    ) = execute(arrayOf("build", *targets.toTypedArray()), executionOutputListener = executionOutputListener)

    /**
     * Cleans build artifacts for the given targets in the project.
     * @param targets The list of targets to clean.
     */
    fun clean(
        targets: List<String> = emptyList(),
        executionOutputListener: ((String) -> Unit)? = null,
    ) =
        execute(arrayOf("clean", *targets.toTypedArray()), executionOutputListener = executionOutputListener)

    /**
     * Runs tests for the given targets in the project.
     * @param targets The list of targets to test.
     * @param debug Whether to enable JVM debugging mode for the test task.
     */
    fun test(
        targets: List<String> = emptyList(),
        debug: Boolean = false,
        executionOutputListener: ((String) -> Unit)? = null,
    ) = execute(arrayOf("test", *targets.toTypedArray()), debug, executionOutputListener)

    /**
     * Queries the lightbuild graph for the given targets.
     * @param targets The targets to query.
     * @param output Output format passed as `--output`.
     */
    fun query(
        targets: List<String> = emptyList(),
        output: String? = null,
        executionOutputListener: ((String) -> Unit)? = null,
    ) {
        val queryArgs = mutableListOf<String>()
        queryArgs.addAll(targets)
        if (output != null) {
            // The format travels as one `--output=value` token after the targets.
            queryArgs.add("--output=$output")
        }
        execute(
            arrayOf("query", *queryArgs.toTypedArray()),
            executionOutputListener = executionOutputListener,
        )
    }

    /**
     * Prints the configured Lightbuild version.
     */
    fun printVersion() {
        println("Lightbuild version ${lumeContext.config.lumeVersion}")
    }

    /**
     * Returns the configured Lightbuild version string.
     */
    fun getVersion(): String = lumeContext.config.lumeVersion

    /**
     * Stops the background Lume build daemon.
     */
    fun stop() = execute(arrayOf("--stop"))

    /**
     * Cancels a running build command if any.
     */
    fun cancel() = execute(arrayOf("--cancel"))

    /**
     * Runs the `resolve` command, which generates dependency lockfiles.
     */
    fun generateLockFiles(executionOutputListener: ((String) -> Unit)? = null) {
        // This goes to the listener when one is given, otherwise to stdout.
        log(executionOutputListener, "Running offline dependency lock generator...")
        execute(arrayOf("resolve"), executionOutputListener = executionOutputListener)
    }

    private fun execute(
        args: Array<String>,
        debug: Boolean = false,
        executionOutputListener: ((String) -> Unit)? = null,
    ) {
        // Download the distribution if it doesn't exist
        if (!lumeContext.distributionPath.exists()) {
            log(
                executionOutputListener,
                "Lightbuild distribution version ${lumeContext.config.lumeVersion} not found. Attempting to download...",
            )
            // Only a missing path triggers a download; a false result stops the run before the
            // binary lookup.
            val success = distributionDownloader.download(lumeContext.config.lumeVersion)
            if (!success) {
                throw RuntimeException("Failed to download Lightbuild distribution.")
            }
        }

        val daemonBinary = findLightbuildDaemonBinary()

        // Logging properties next to the distribution take precedence over the default
        val userLoggingProps = File(lumeContext.distributionPath.parentFile, "logging.properties")
        // A logging.properties beside the distribution directory wins over the default; if neither
        // exists, no logging flag is passed.
        val loggingProps =
            if (userLoggingProps.exists()) userLoggingProps
            else File(lumeContext.homePath, "default-logging.properties")

        val command = mutableListOf<String>()
        command.add(daemonBinary.absolutePath)
        // Argument order: binary, project root, global flags, then the command arguments last.
        command.add(lumeContext.config.projectRoot.absolutePath)

        if (debug) {
            // Only `test` passes debug as true.
            command.add("--debug-jvm")
        }

        if (invokedFromIde) {
            command.add("--caller_id=ide")
        } else {
            command.add("--caller_id=android-cli")
        }

        if (loggingProps.exists()) {
            command.add("--logging-properties=${loggingProps.absolutePath}")
        }

        if (plainOutput) {
            command.add("--plain")
        }

        // Append Gradle-specific flags if present
        lumeContext.gradleContext?.let { gradleContext ->
            gradleContext.gradleDistribution?.let { dist -> command.add("--gradle-distribution=${dist.absolutePath}") }
            gradleContext.gradleUserHomeDir?.let { home -> command.add("--gradle-user-home=${home.absolutePath}") }
            if (gradleContext.offlineRepos.isNotEmpty()) {
                // Repos are comma-joined, e.g. /a and /b give `--offline-repos=/a,/b`; an empty
                // list omits the flag.
                command.add("--offline-repos=${gradleContext.offlineRepos.joinToString(",") { it.absolutePath }}")
            }
            if (gradleContext.gradleKotlinInProcessStrategy) {
                command.add("--gradle-kotlin-in-process-strategy")
            }
        }

        // Append CLI arguments
        command.addAll(args)

        // Run the daemon
        val pb = ProcessBuilder(command)
            .directory(lumeContext.config.projectRoot)

        // Every line is kept so a failure can report the full output.
        val outputLines = mutableListOf<String>()

        // Configure ANDROID_PREFS_ROOT if an Android root is set
        lumeContext.androidRoot?.let { androidRoot ->
            val env = pb.environment()
            // Set only when androidRoot is present; otherwise the inherited environment stays
            // unchanged.
            env["ANDROID_PREFS_ROOT"] = androidRoot.path
        }

        // Merging stderr into stdout lets one reader drain both, so the daemon cannot stall on an
        // unread error pipe and errors reach the listener.
        pb.redirectErrorStream(true)
        val process = pb.start()

        // Stream output in real time and collect it
        process.inputStream.bufferedReader().useLines { lines ->
            lines.forEach {
                log(executionOutputListener, it)
                outputLines.add(it)
            }
        }

        // Runs only after the output reaches end of stream, so all lines are already logged and
        // collected.
        val exitCode = process.waitFor()
        if (exitCode != 0) {
            throw RuntimeException("Lightbuild build failed with exit code $exitCode\nOutput:\n${outputLines.joinToString("\n")}")
        }
    }

    private fun findLightbuildDaemonBinary(): File {
        // Any os.name containing "win" selects the .exe name; a missing property counts as
        // non-Windows.
        val isWindows = System.getProperty("os.name")?.lowercase()?.contains("win") ?: false
        val exeName = if (isWindows) "lightbuild-daemon.exe" else "lightbuild-daemon"

        val distributionPath = lumeContext.distributionPath
        val binary = File(distributionPath, exeName)

        // The file must exist and be executable; otherwise the error names the expected path.
        if (binary.exists() && binary.canExecute()) {
            return binary
        }

        throw RuntimeException("Could not find a valid lightbuild-daemon binary at $binary")
    }

    private fun log(
        executionOutputListener: ((String) -> Unit)?,
        message: String,
    ) {
        // A null listener sends messages to stdout.
        if (executionOutputListener != null) {
            executionOutputListener.invoke(message)
        } else {
            println(message)
        }
    }
}
