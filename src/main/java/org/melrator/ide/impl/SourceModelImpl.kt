/*
 * A named, described source whose path is its owning source set's path with the source name
 * appended.
 */
package org.melrator.ide.impl

import java.nio.file.Path
import org.melrator.ide.api.ModuleModel
import org.melrator.ide.api.SourceModel
import org.melrator.ide.api.SourceSetModel

data class SourceModelImpl(override val name: String, override val description: String) :
    SourceModel {
    override fun relativePath(module: ModuleModel, owner: SourceSetModel): Path {
        // Throws ClassCastException unless owner is a SourceSetModelImpl.
        return (owner as SourceSetModelImpl).relativePath(module).resolve(name)
    }
}
