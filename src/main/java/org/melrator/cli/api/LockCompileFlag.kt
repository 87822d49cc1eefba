package org.melrator.cli.api

/**
 * Compile-time visibility flag for a resolved dependency in the resolved.deps lockfile.
 *
 * Merge priority: PUBLIC > PRIVATE > OFF (more permissive always wins).
 */
enum class LockCompileFlag {
    PUBLIC, PRIVATE, OFF;
    /**
     * String forms are "public", "private" and "off".
     */
    override fun toString() = name.lowercase()

    /**
     * Merges this flag with [other], returning the most permissive result.
     * Priority: PUBLIC > PRIVATE > OFF
     */
    fun merge(other: LockCompileFlag): LockCompileFlag = when {
        // Check order sets precedence; merge is commutative, e.g. OFF.merge(PRIVATE) is PRIVATE.
        this == PUBLIC || other == PUBLIC -> PUBLIC
        this == PRIVATE || other == PRIVATE -> PRIVATE
        else -> OFF
    }

    companion object {
        /**
         * Maps a (compile, exported) pair from [DependencyRef] to a [LockCompileFlag].
         * - exported=true                  → PUBLIC
         * - compile=true, exported=false   → PRIVATE
         * - compile=false, exported=false  → OFF
         */
        fun from(compile: Boolean, exported: Boolean): LockCompileFlag = when {
            // Exported wins even when compile is false, giving PUBLIC.
            exported -> PUBLIC
            compile -> PRIVATE
            else -> OFF
        }
    }
}
