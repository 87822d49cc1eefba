/*
 * Dependencies of a module grouped under one scope name.
 */
package org.melrator.ide.api

interface ScopedDependenciesModel {
        val scopeName: String
        val dependencies: List<DependencyModel>
    }
