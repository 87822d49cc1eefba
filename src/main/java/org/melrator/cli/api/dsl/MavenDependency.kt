/*
 * Marks a Dependency as a Maven one and adds no members of its own.
 */
package org.melrator.cli.api.dsl

interface MavenDependency : Dependency
