package org.melrator.cli.api

/**
 * One resolved Maven node of the lock; [id] is `group:artifact:resolvedVersion[:classifier]`.
 */
data class DependencyDef(
    val id: String,
    val requestedVersion: String?,
    val resolvedVersion: String?,
    val artifacts: Map<String, LockArtifact>,
    val isPlatform: Boolean = false,
    val isConstraintOnly: Boolean = false,
    val transitiveDependencies: List<String> = emptyList()
)
