package org.melrator.cli.impl.dsl

import org.melrator.cli.api.dsl.ModuleConfig

/**
 * Light-build implementation of the module configuration.
 *
 * @property group A string, specifying the group of that module.
 *
 * @property version A string, specifying the version of that module.
 *
 * @property platform A string, specifying the target platform.
 *
 * @property dependencies The dependencies of this module.
 *
 * @property tests Different test suites for this module.
 */
data class LumeModuleConfig(
    override val group: String? = null,
    override val version: String? = null,
    override val platform: String? = null,
    override val type: String? = null,
    override val dependencies: DependenciesConfig? = null,
    val kotlin: KotlinInfo? = null,
    override val tests: List<LumeTestSuiteConfig> = emptyList(),
    override val optionalFeatures: List<String> = emptyList()
) : ModuleConfig
