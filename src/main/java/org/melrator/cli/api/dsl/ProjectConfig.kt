/*
 * Root of the project configuration: required project info, module names and repositories, plus
 * optional lume and build sections.
 */
package org.melrator.cli.api.dsl

interface ProjectConfig {
    val project: ProjectInfo
    val modules: List<String>
    val repositories: Repositories
    val lume: LumeInfo?
    val build: BuildInfo?
}
