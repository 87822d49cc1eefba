package org.melrator.cli.api

import java.io.File
import kotlin.Pair
import org.melrator.core.dependencies.network.RepositoryClient

/**
 * Downloads the artifacts of a single lock entry from the resolver's repositories
 * and pairs the entry with the downloaded files.
 */
internal suspend fun LumeDependencyResolver.downloadLockfileDependency(
    depLock:  DependencyDef,
    cacheDir: File,
    client:   RepositoryClient
): Pair<DependencyDef, Map<LockArtifact, File>> {
    // Uses the repositories of coreResolver rather than a caller-supplied list, and reports
    // through the resolver's reporter.
    val downloaded = LumeDependencyResolver.downloadLockfileDependencies(
        depLock,
        cacheDir,
        client,
        coreResolver.repositories,
        reporter,
        null
    )
    // The entry is returned with its files so callers can tell which entry they belong to.
    return Pair(depLock, downloaded)
}
