/*
 * Removes terminal escape sequences from one line of tool output.
 */
package com.android.tools.lightbuild.private_.api.plugin

/** Strips terminal control sequences from tool output. */
internal object OutputSanitizer {
    // CSI sequences (colours, cursor moves), OSC sequences ended by BEL or ST, two-byte escapes.
    private val ESCAPES = Regex("""\u001B\[[0-?]*[ -/]*[@-~]|\u001B\][^\u0007\u001B]*(?:\u0007|\u001B\\)|\u001B[@-Z\\-_]""")

    /**
     * Carriage returns are removed after the escapes, so text that a tool redraws in place stays
     * on one line.
     */
    fun removeEscapes(line: String): String = ESCAPES.replace(line, "").replace("\r", "")
}
