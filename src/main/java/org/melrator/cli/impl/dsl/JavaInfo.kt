/*
 * Implements JavaInfo, and its version defaults to null when no value is given.
 */
package org.melrator.cli.impl.dsl

data class JavaInfo(
    override val version: String? = null,
) : org.melrator.cli.api.dsl.JavaInfo
