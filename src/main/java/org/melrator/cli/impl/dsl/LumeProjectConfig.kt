package org.melrator.cli.impl.dsl

import org.melrator.cli.api.dsl.ProjectConfig

/**
 * The project configuration of a light-build project.
 *
 * @property project Information about this project.
 * @property lightbuild Configuration of the lightbuild tool itself, also exposed as [lume].
 * @property modules A list of modules contained in this project.
 * @property repositories The used repositories.
 * @property build Configures the build system generation
 */
data class LumeProjectConfig(
    override val project: ProjectInfo,
    override val modules: List<String> = emptyList(),
    override val repositories: Repositories = Repositories(),
    val lightbuild: LumeInfo? = null,
    override val build: BuildInfo? = null
) : ProjectConfig {
    /**
     * Derived on each read from lightbuild, so both names always agree; null when lightbuild is
     * unset, and copy(lightbuild = ...) changes lume too.
     */
    override val lume: LumeInfo?
        get() = lightbuild
}
