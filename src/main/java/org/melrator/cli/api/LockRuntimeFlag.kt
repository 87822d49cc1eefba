package org.melrator.cli.api

/**
 * Runtime visibility flag for a resolved dependency in the resolved.deps lockfile.
 *
 * Merge priority: PUBLIC > OFF (more permissive always wins).
 */
enum class LockRuntimeFlag {
    PUBLIC, OFF;
    override fun toString() = name.lowercase()
    
    /**
     * Merges this flag with [other], returning the most permissive result.
     * Priority: PUBLIC > OFF
     */
    fun merge(other: LockRuntimeFlag): LockRuntimeFlag = when {
        // Behaves as a logical OR: OFF only when both are OFF.
        this == PUBLIC || other == PUBLIC -> PUBLIC
        else -> OFF
    }

    companion object {
        /**
         * A runtime dependency maps to PUBLIC; there is no private runtime level.
         */
        fun from(runtime: Boolean): LockRuntimeFlag = if (runtime) PUBLIC else OFF
    }
}
