/*
 * A source whose path is computed from its module and owning source set.
 */
package org.melrator.ide.api

import java.nio.file.Path

interface SourceModel {
        val name: String
        val description: String
        fun relativePath(module: ModuleModel, owner: SourceSetModel): Path
    }
