package org.melrator.cli.impl.dsl

import org.melrator.cli.api.dsl.TestSuiteConfig

/**
 * The configuration of a single test suite.
 *
 * @param dependencies The dependencies of this test suite.
 */
data class LumeTestSuiteConfig(
    override val name: String = "",
    override val dependencies: DependenciesConfig? = DependenciesConfig()
) : TestSuiteConfig
