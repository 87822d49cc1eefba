/*
 * Holds an optional version string, reached through the nullable lume entry of ProjectConfig.
 */
package org.melrator.cli.api.dsl

interface LumeInfo {
    val version: String?
}
