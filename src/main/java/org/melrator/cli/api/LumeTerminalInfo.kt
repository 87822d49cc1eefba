/*
 * Describes a terminal's capabilities as two flags: interactive output and interactive overall.
 */
package org.melrator.cli.api

interface LumeTerminalInfo {
    val outputInteractive: Boolean
    val interactive: Boolean
}
