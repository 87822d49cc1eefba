/*
 * After a Gradle test run, copies Gradle's XML result files into the target's output folder.
 */
package com.android.tools.lightbuild.private_.api.plugin

import java.io.File

/**
 * Runs a Gradle test task, then hands the raw results Gradle wrote (its JUnit XML files) on to the
 * target's output folder, also when the tests failed.
 */
open class GradleDelegatingTestTask : GradleDelegatingTask() {
    private var outputDir: File? = null
    private var testResultsDir: File? = null

    fun setOutputDir(dir: File) {
        outputDir = dir
    }

    fun setTestResultsDir(dir: File) {
        testResultsDir = dir
    }

    /**
     * Runs whatever the exit code, but does nothing unless both folders are set and the results
     * folder exists. `results/a/T.xml` goes to `out/a/T.xml`, with parent folders made and older
     * copies overwritten.
     */
    override fun onComplete(exitCode: Int) {
        val from = testResultsDir ?: return
        val to = outputDir ?: return
        if (!from.isDirectory) return
        from.walkTopDown().filter { it.isFile && it.extension == "xml" }.forEach { xml ->
            xml.copyTo(to.resolve(xml.relativeTo(from).path), overwrite = true)
        }
    }
}
