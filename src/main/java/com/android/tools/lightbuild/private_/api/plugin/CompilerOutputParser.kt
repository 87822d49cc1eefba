/*
 * Turns one line of build output into a diagnostic, or null. The line is trimmed and tried against
 * the Kotlin pattern first, then against the javac pattern, and both forms build their result
 * through message().
 */
package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.internal.api.Severity

/**
 * Recognises compiler diagnostics in Gradle output: Kotlin's `e: file:///a/B.kt:3:5 message`
 * (also `w:`/`i:`/`v:`, the older `e: /a/B.kt: (3, 5): message` and bare `e: message`) and
 * javac's `/a/B.java:3: error: message`.
 */
internal object CompilerOutputParser {
    /** One diagnostic; [deduplicationKey] is equal for the same message at the same place. */
    data class CompilerMessage(
        val severity: Severity,
        val formattedMessage: String,
        val deduplicationKey: String,
    )

    /**
     * Group 1 is the severity letter, groups 2–4 hold file, line and column of the new form,
     * groups 5–7 those of the old form, and group 8 is the message. The position part is optional,
     * so bare messages match with groups 2–7 empty.
     */
    private val KOTLIN = Regex("""^([ewiv]): (?:(?:file://)?(\S+?):(\d+):(\d+) |(\S+?): \((\d+), (\d+)\): )?(.+)$""")
    private val JAVAC = Regex("""^(\S+\.java):(\d+): (error|warning|note): (.+)$""")

    fun tryParseCompilerOutput(line: String): CompilerMessage? {
        val text = line.trim()
        KOTLIN.matchEntire(text)?.let { m ->
            val g = m.groupValues
            // Both `i` and `v` map to INFO.
            val severity = when (g[1]) {
                "e" -> Severity.ERROR
                "w" -> Severity.WARNING
                else -> Severity.INFO
            }
            val file = g[2].ifEmpty { g[5] }
            val position = if (file.isEmpty()) "" else "$file:${g[3].ifEmpty { g[6] }}:${g[4].ifEmpty { g[7] }}"
            return message(severity, position, g[8])
        }
        JAVAC.matchEntire(text)?.let { m ->
            val (file, lineNo, kind, message) = m.destructured
            val severity = when (kind) {
                "error" -> Severity.ERROR
                "warning" -> Severity.WARNING
                else -> Severity.INFO
            }
            // javac reports no column, so the position is only file and line.
            return message(severity, "$file:$lineNo", message)
        }
        return null
    }

    /**
     * `("ERROR", "/a/B.kt:3:5", "m")` gives the text `/a/B.kt:3:5: error: m` and the key
     * `ERROR|/a/B.kt:3:5|m`; an empty position drops the prefix.
     */
    private fun message(severity: Severity, position: String, message: String): CompilerMessage {
        val prefix = if (position.isEmpty()) "" else "$position: "
        return CompilerMessage(
            severity,
            "$prefix${severity.name.lowercase()}: $message",
            "$severity|$position|$message",
        )
    }
}
