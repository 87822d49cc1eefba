package org.melrator.cli.api

import org.melrator.core.dependencies.model.ResolvedLibrary

/**
 * Primary sort key of a resolved library: its versioned identity identifier.
 */
internal object ResultLockSortKey : (ResolvedLibrary) -> String {
    /**
     * Throws on a null coordinate, so callers must filter those out first.
     */
    override fun invoke(library: ResolvedLibrary): String =
        library.coordinate!!.toIdentityIdentifier(library.version)
}
