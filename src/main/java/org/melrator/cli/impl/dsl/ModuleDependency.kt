package org.melrator.cli.impl.dsl

import org.melrator.cli.api.dsl.Dependency

/**
 * Defines a dependency to another lume module.
 *
 * @property compileFlag Determines how to propagate that dependency at compile time.
 */
data class ModuleDependency(
    override val id: String,
    override val compileFlag: Dependency.CompileFlag = Dependency.CompileFlag.PRIVATE,
    override val runtimeFlag: Dependency.RuntimeFlag = Dependency.RuntimeFlag.PUBLIC,
    override val type: String? = null
) : org.melrator.cli.api.dsl.ModuleDependency
