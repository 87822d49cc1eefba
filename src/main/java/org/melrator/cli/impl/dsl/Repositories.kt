package org.melrator.cli.impl.dsl

/**
 * The project's `repositories:` entries, read as a plain list.
 */
data class Repositories(
    private val list: List<String> = emptyList()
) : org.melrator.cli.api.dsl.Repositories, List<String> by list
