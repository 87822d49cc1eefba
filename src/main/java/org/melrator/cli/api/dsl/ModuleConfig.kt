/*
 * Describes one module: optional group, version, platform, type and dependencies, plus lists of
 * test suites and optional feature names.
 */
package org.melrator.cli.api.dsl

interface ModuleConfig {
    val group: String?
    val version: String?
    val platform: String?
    val type: String?
    val dependencies: DependenciesConfig?
    val tests: List<TestSuiteConfig>
    val optionalFeatures: List<String>
}
