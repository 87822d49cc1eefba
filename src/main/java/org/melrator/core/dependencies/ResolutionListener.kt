/*
 * Defines the callbacks the resolver fires during one resolve call. Started gets the number of
 * requests, resolved and progress follow each settled module version, and completed gets the node
 * count. Every problem goes through onError.
 */
package org.melrator.core.dependencies

import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository

/**
 * Receives the resolver's progress events; every event does nothing unless overridden.
 * Errors are reported through [ProblemReporter].
 */
interface ResolutionListener : ProblemReporter {
    fun onResolutionStarted(totalDependencies: Int) {}
    fun onResolutionProgress(resolvedCount: Int, totalCount: Int) {}
    fun onDependencyResolved(coordinate: MavenCoordinate, version: String) {}
    fun onDownloadStarted(coordinate: MavenCoordinate, version: String, fileName: String, repository: MavenRepository) {}
    fun onDownloadProgress(coordinate: MavenCoordinate, version: String, fileName: String, bytesDownloaded: Long, totalBytes: Long) {}
    fun onDownloadCompleted(coordinate: MavenCoordinate, version: String, fileName: String) {}
    fun onDownloadFailed(coordinate: MavenCoordinate, version: String, fileName: String, error: Exception) {}
    fun onResolutionCompleted(resolvedCount: Int) {}
    /**
     * Overriders of report still see these errors, because the default passes them to report with
     * a fixed id and ERROR severity.
     */
    fun onError(message: String, error: Exception?) {
        report("DependencyResolutionError", Severity.ERROR, message, error)
    }
}
