/*
 * Names a test suite, which may list its own dependencies in the same shape a module uses.
 */
package org.melrator.cli.api.dsl

interface TestSuiteConfig {
    val name: String
    val dependencies: DependenciesConfig?
}
