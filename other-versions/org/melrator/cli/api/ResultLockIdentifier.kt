package org.melrator.cli.api

import org.melrator.core.dependencies.model.ResolvedLibrary

/**
 * Versioned identity identifier used to drop duplicate resolved libraries.
 */
object ResultLockIdentifier : (ResolvedLibrary) -> String {
    /**
     * Because results are sorted by type first, distinctBy keeps the smallest type.
     */
    override fun invoke(library: ResolvedLibrary): String =
        library.coordinate!!.toIdentityIdentifier(library.version)
}
