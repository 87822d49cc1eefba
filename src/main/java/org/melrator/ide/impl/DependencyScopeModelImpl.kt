/*
 * Plain data naming a dependency scope, its export flag and its lock-file scope name.
 */
package org.melrator.ide.impl

import org.melrator.ide.api.DependencyScopeModel

data class DependencyScopeModelImpl(
    override val name: String,
    override val exported: Boolean,
    override val lockFileScopeName: String
) : DependencyScopeModel
