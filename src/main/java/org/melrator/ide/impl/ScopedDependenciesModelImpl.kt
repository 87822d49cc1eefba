/*
 * Immutable value holder that pairs a dependency scope name with that scope's dependency models.
 */
package org.melrator.ide.impl

import org.melrator.ide.api.DependencyModel
import org.melrator.ide.api.ScopedDependenciesModel

data class ScopedDependenciesModelImpl(
    override val scopeName: String,
    override val dependencies: List<DependencyModel>,
) : ScopedDependenciesModel
