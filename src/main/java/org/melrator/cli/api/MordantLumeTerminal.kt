/*
 * Adapts a Mordant Terminal to LumeTerminal by forwarding printing and capability flags to it.
 */
package org.melrator.cli.api

import com.github.ajalt.mordant.terminal.Terminal

class MordantLumeTerminal(override val rawTerminal: Terminal) : LumeTerminal {
    override fun println(message: Any?) = rawTerminal.println(message)
    /**
     * These are getters, so each read reflects the wrapped terminal's current info.
     */
    override val info: LumeTerminalInfo = object : LumeTerminalInfo {
        override val outputInteractive: Boolean get() = rawTerminal.info.outputInteractive
        override val interactive: Boolean get() = rawTerminal.info.interactive
    }
}
