/*
 * A named source set holding sources and dependency scopes, both empty by default, and located
 * under its module's directory.
 */
package org.melrator.ide.impl

import java.nio.file.Path
import org.melrator.ide.api.DependencyScopeModel
import org.melrator.ide.api.ModuleModel
import org.melrator.ide.api.SourceModel
import org.melrator.ide.api.SourceSetModel

data class SourceSetModelImpl(
    override val name: String,
    override val sources: List<SourceModel> = listOf(),
    override val dependencyScopes: List<DependencyScopeModel> = listOf()
) : SourceSetModel {
    override fun relativePath(module: ModuleModel): Path {
        // Module core with set test gives core/test; any ModuleModel that is not a ModuleModelImpl
        // fails the cast.
        return Path.of((module as ModuleModelImpl).name).resolve(name)
    }
}
