package org.melrator.cli.impl.dsl

/**
 * The project's `project:` entry.
 */
data class ProjectInfo(
    override val name: String
) : org.melrator.cli.api.dsl.ProjectInfo
