package org.melrator.cli.impl.dsl

import org.melrator.cli.api.dsl.Dependency

/**
 * A maven dependency.
 *
 * @param compileFlag Determines how to propagate that dependency at compile time.
 *
 * @param runtimeFlag Determines how to propagate that dependency at runtime.
 *
 * @param type Optional. The type of that dependency.
 */
data class MavenDependency(
    override val id: String,
    override val compileFlag: Dependency.CompileFlag = Dependency.CompileFlag.PRIVATE,
    override val runtimeFlag: Dependency.RuntimeFlag = Dependency.RuntimeFlag.PUBLIC,
    override val type: String? = null
) : org.melrator.cli.api.dsl.MavenDependency
