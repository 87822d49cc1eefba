/*
 * Pairs a name with relative paths; as a plain class, it compares by identity.
 */
package org.melrator.ide.impl

import java.nio.file.Path

import org.melrator.ide.api.IntermediateModel

class IntermediateModelImpl(
    override val name: String,
    override val relativeLocations: List<Path>
): IntermediateModel
