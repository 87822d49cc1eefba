/*
 * Implements DependenciesConfig. Both lists default to empty, so an omitted section gives no
 * dependencies rather than null.
 */
package org.melrator.cli.impl.dsl

data class DependenciesConfig(
    override val module: List<ModuleDependency> = emptyList(),
    override val maven: List<MavenDependency> = emptyList()
) : org.melrator.cli.api.dsl.DependenciesConfig
