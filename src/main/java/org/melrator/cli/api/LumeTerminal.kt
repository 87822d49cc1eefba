/*
 * Abstracts a terminal that prints messages, reports capability flags and exposes the object it
 * wraps.
 */
package org.melrator.cli.api

interface LumeTerminal {
    fun println(message: Any? = "")
    val info: LumeTerminalInfo
    val rawTerminal: Any
}
