package org.melrator.cli.impl.dsl

/**
 * Data class for the 'build' global entry.
 */
data class BuildInfo(
    override val java: JavaInfo? = null,
    override val kotlin: String? = null,
    override val jvmTarget: String? = null
) : org.melrator.cli.api.dsl.BuildInfo
