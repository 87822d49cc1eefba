/*
 * Source set with its sources and dependency scopes; its path depends on the module.
 */
package org.melrator.ide.api

import java.nio.file.Path

interface SourceSetModel {
        val name: String
        val sources: List<SourceModel>
        val dependencyScopes: List<DependencyScopeModel>
        fun relativePath(module: ModuleModel): Path
    }
