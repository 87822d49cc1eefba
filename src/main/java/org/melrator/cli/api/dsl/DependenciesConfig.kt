/*
 * Splits dependencies into two lists, module dependencies and Maven dependencies, kept apart by
 * kind.
 */
package org.melrator.cli.api.dsl

interface DependenciesConfig {
    val module: List<ModuleDependency>
    val maven: List<MavenDependency>
}
