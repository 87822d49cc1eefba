/*
 * Marks a Dependency as a module one, listed under DependenciesConfig.module, with no new members.
 */
package org.melrator.cli.api.dsl

interface ModuleDependency : Dependency
