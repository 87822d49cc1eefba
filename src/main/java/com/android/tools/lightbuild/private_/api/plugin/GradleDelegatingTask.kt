/*
 * Runs a Gradle task by starting the wrapper script as a child process and passing its merged
 * output to GradleOutputProcessor, which prints lines and reports progress. The three lateinit
 * fields must be set before run is called, for example by configureDelegation.
 */
package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.private_.api.DefaultTask
import com.android.tools.lightbuild.private_.api.DelegatingTask
import java.io.File

open class GradleDelegatingTask : DefaultTask(), DelegatingTask, Runnable {

    override lateinit var gradlewFile: File
    override lateinit var workingDir: File
    override lateinit var gradleTaskPath: String
    var gradleArgs: String = "--quiet"
    var useTeamCityOutput: Boolean = false

    override fun run() {
        val exe = gradlewFile.absolutePath
        // Lets the wrapper script start even if its execute bit is not set.
        File(exe).setExecutable(true)
        val pb = ProcessBuilder(exe, gradleArgs, gradleTaskPath)
            .directory(workingDir)
            .redirectErrorStream(true)

        val process = pb.start()
        val processor = GradleOutputProcessor(
            printLine = { line -> println(line) },
            onProgress = { percent, message -> onProgress(percent, message) }
        )
        // The output is read before waitFor so the child cannot stall on a full pipe, and
        // onComplete receives every exit code before a non-zero one becomes an exception.
        processor.process(process.inputStream)
        val exitCode = process.waitFor()
        onComplete(exitCode)
        if (exitCode != 0) {
            throw RuntimeException("Gradle task $gradleTaskPath failed with exit code $exitCode")
        }
    }
    override fun onComplete(exitCode: Int) {}
}
