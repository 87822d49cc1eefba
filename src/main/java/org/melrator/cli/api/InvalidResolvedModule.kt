package org.melrator.cli.api

import java.nio.file.Path
import org.melrator.cli.api.dsl.ModuleConfig

/**
 * A module marked as invalid; it carries its configuration but no resolved files.
 */
class InvalidResolvedModule(
    name: String,
    modulePath: Path,
    config: ModuleConfig,
    rawConfig: Map<String, Any?>,
) : ResolvedModule(
    name = name,
    path = modulePath,
    config = config,
    rawConfig = rawConfig,
    resolvedFiles = emptyList(),
    resolvedTestFiles = emptyList(),
    resolvedAndroidTestFiles = emptyList(),
    resolvedTestFixturesFiles = emptyList()
)
