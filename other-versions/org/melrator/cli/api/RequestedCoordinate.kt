package org.melrator.cli.api

import org.melrator.core.dependencies.model.Dependency

/**
 * Maps a Maven dependency to its version-less `group:artifact` key.
 */
internal val Transform = RequestedCoordinate@{ dep: Dependency.Maven ->
    "${dep.coordinate.groupId}:${dep.coordinate.artifactId}"
}
