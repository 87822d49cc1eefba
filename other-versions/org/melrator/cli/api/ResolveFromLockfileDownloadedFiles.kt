/*
 * Starts one concurrent resolveDependencyFiles call for each reference that has an id and a
 * matching lock entry. It then waits for all of them and returns the results in reference order.
 */
package org.melrator.cli.api

import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import org.melrator.core.dependencies.network.RepositoryClient

private suspend fun CoroutineScope.downloadResolvedFiles(
    refs: List<DependencyRef>,
    lock: ModuleLock,
    cacheDir: File,
    client: RepositoryClient,
    resolver: LumeDependencyResolver,
): List<Pair<DependencyDef, Map<LockArtifact, File>>> {
    val deferreds = refs
        .filter { it.id != null }
        .mapNotNull { ref ->
            val depLock = lock.dependencies.find { it.id == ref.id } ?: return@mapNotNull null
            async { resolveDependencyFiles(depLock, cacheDir, client, resolver) }
        }
    return deferreds.awaitAll()
}
