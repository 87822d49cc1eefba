package org.melrator.cli.api

import java.nio.file.Path
import org.melrator.cli.api.dsl.ModuleConfig

/**
 * A module whose plugins could not be found; it carries its configuration but no plugins or targets.
 */
class InvalidResolvedModule(
    name: String,
    modulePath: Path,
    config: ModuleConfig,
    rawConfig: Map<String, Any>,
) : ResolvedModule(
    name = name,
    modulePath = modulePath,
    config = config,
    rawConfig = rawConfig,
    resolvedPlugins = emptyList(),
    resolvedFeatures = emptyList(),
    resolvedTargets = emptyList(),
    localModuleDependencies = emptyList()
)
