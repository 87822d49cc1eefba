/*
 * A parsed module, holding both its typed configuration and the raw untyped map, plus scoped
 * dependencies and plugins.
 */
package org.melrator.ide.api

import java.nio.file.Path
import org.melrator.cli.api.dsl.ModuleConfig

interface ModuleModel {

    val name: String

    val modulePath: Path

    val moduleConfig: ModuleConfig

    val dependencies: List<ScopedDependenciesModel>

    val plugins: List<PluginModel>

    val rawConfig: Map<String, Any>

}
