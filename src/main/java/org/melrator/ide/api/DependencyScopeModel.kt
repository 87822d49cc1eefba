/*
 * Read-only description of a dependency scope that a source set refers to.
 */
package org.melrator.ide.api

interface DependencyScopeModel {
        val name: String
        val exported: Boolean
        val lockFileScopeName: String
    }
