/*
 * Pairs a name with a list of paths; ResolvedTarget holds a list of these.
 */
package org.melrator.cli.api

import java.nio.file.Path

class ResolvedIntermediate(
    val name: String,
    val paths: List<Path>
)
