/*
 * Holds an optional Java version string, reached through the java entry of BuildInfo.
 */
package org.melrator.cli.api.dsl

interface JavaInfo {
    val version: String?
}
