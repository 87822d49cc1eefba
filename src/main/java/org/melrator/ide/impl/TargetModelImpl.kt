/*
 * Holds a target's names, optional output file path, applicable source set names and
 * intermediates.
 */
package org.melrator.ide.impl

import java.nio.file.Path
import org.melrator.ide.api.IntermediateModel
import org.melrator.ide.api.TargetModel

/**
 * Not a data class, so equals and hashCode compare identity.
 */
class TargetModelImpl(
    override val targetName: String,
    override val relativeOutputFile: Path?,
    override val simpleTargetName: String,
    override val applicableSourceSets: List<String>,
    override val intermediates: List<IntermediateModel>
) :
    TargetModel
