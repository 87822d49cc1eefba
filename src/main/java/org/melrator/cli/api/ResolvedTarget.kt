/*
 * Describes one target: its two names, an output file that may be null, the source sets it applies
 * to and its intermediates.
 */
package org.melrator.cli.api

import java.nio.file.Path

class ResolvedTarget(
    val name: String,
    val simpleName: String,
    val absoluteOutputFile: Path?,
    val applicableSourceSets: List<String>,
    val intermediates: List<ResolvedIntermediate>
)
