package org.melrator.cli.api

import org.melrator.core.dependencies.model.ResolvedLibrary

/** Converts resolved lock entries to the persisted `lume.lock` schema. */
internal fun Iterable<ResolvedLibrary>.toLockFileDependenciesResult(): List<LockDependency> =
    asSequence()
        .filter { lock -> lock.coordinate != null && lock.version != null }
        .sortedWith(compareBy<ResolvedLibrary>(ResultLockSortKey, ResultLockType))
        .distinctBy(ResultLockIdentifier)
        .map { lock ->
            LockDependency(
                coordinate = lock.coordinate!!,
                version = lock.version!!,
                type = lock.type
            )
        }
        .toList()
