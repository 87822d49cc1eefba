package org.melrator.cli.api

import org.melrator.core.dependencies.model.Dependency

/**
 * Keeps only Maven dependencies.
 */
internal val Filter = MavenDependencyFilter@{ dep: Any ->
    dep is Dependency.Maven
}
