/*
 * Implementers are given the wrapper script, the folder to run it in and the task path to invoke.
 */
package com.android.tools.lightbuild.private_.api

import java.io.File

/** A task carried out by an outside build tool's wrapper script. */
interface DelegatingTask {
    var gradlewFile: File
    var workingDir: File
    var gradleTaskPath: String

    /** Called with the wrapper's exit code once it has finished, before a failure is thrown. */
    fun onComplete(exitCode: Int)
}
