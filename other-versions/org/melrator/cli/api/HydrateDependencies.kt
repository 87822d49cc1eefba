/*
 * Downloads every distinct lock entry concurrently inside runBlocking, reporting start,
 * per-artifact progress, failures and overall completion to an optional listener. Each entry gets
 * its own async child, and awaitAll waits for all of them.
 */
package org.melrator.cli.api

import java.io.File
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.runBlocking
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.network.RepositoryClient

/**
 * Downloads all dependencies listed in [lock] to [cacheDir] and reports progress to [listener].
 */
internal fun LumeDependencyResolver.hydrate(
    lock: ModuleLock,
    cacheDir: File,
    client: RepositoryClient,
    repositories: List<MavenRepository>,
    listener: ResolutionListener?
) = runBlocking {
    // Entries sharing an id are downloaded once, keeping the first, and this deduplicated count is
    // the total the listener sees.
    val allDeps = lock.dependencies.distinctBy { it.id }
    listener?.onResolutionStarted(allDeps.size)

    var completedCount = 0
    allDeps.map { depLock ->
        async {
            val coord = depLock.id
            listener?.onArtifactStarted(coord, completedCount, allDeps.size)

            try {
                LumeDependencyResolver.downloadLockfileDependencies(
                    depLock,
                    cacheDir,
                    client,
                    repositories,
                    reporter,
                    null
                )
                // Children share runBlocking's thread, so this shared counter is bumped one at a
                // time.
                completedCount++
                listener?.onArtifactCompleted(coord, completedCount, allDeps.size, fromCache = false)
            } catch (e: Exception) {
                listener?.onArtifactFailed(coord, e)
                // Rethrowing fails this child, cancelling its siblings and making awaitAll throw,
                // so onResolutionCompleted is never reached.
                throw e
            }
        }
    }.awaitAll()

    listener?.onResolutionCompleted(allDeps.size)
}
