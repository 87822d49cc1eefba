/*
 * Named group of relative paths that a TargetModel lists among its intermediates.
 */
package org.melrator.ide.api

import java.nio.file.Path

interface IntermediateModel {
        val name: String
        val relativeLocations: List<Path>
    }
