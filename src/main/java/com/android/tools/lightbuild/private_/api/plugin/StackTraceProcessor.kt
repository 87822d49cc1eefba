/*
 * Keeps at most five frames of each run of stack frames and folds the rest into one count line.
 * Frames are held until a non-frame line arrives, so callers must call flush at the end of output.
 */
package com.android.tools.lightbuild.private_.api.plugin

/**
 * Shortens Java stack traces on their way to [sink]: of each run of `at ...` frames only the first
 * [MAX_FRAMES] are kept, the rest (with any `... N more`) become one `... N more` line. Frames are
 * held back until the run ends, so they reach the sink with the next other line or on [flush].
 */
internal class StackTraceProcessor(private val sink: (String) -> Unit) {
    private val frames = mutableListOf<String>()
    private var hidden = 0

    fun processLine(line: String) {
        if (FRAME.matches(line)) {
            // With eight frames, five are kept and hidden becomes 3; a following `... 10 more`
            // raises it to 13, and the next other line emits the five frames and then `... 13
            // more`.
            if (frames.size < MAX_FRAMES) frames += line else hidden++
            return
        }
        val more = MORE.matchEntire(line)
        // A `... N more` line that follows no buffered frames is passed through as an ordinary
        // line.
        if (more != null && frames.isNotEmpty()) {
            hidden += more.groupValues[1].toInt()
            return
        }
        flush()
        sink(line)
    }

    fun flush() {
        frames.forEach(sink)
        // hidden grows only while frames is non-empty, so first() always has a frame to take its
        // indentation from.
        if (hidden > 0) sink("${frames.first().takeWhile { it.isWhitespace() }}... $hidden more")
        reset()
    }

    fun reset() {
        frames.clear()
        hidden = 0
    }

    private companion object {
        const val MAX_FRAMES = 5
        val FRAME = Regex("""^\s+at \S+\(.*\)$""")
        val MORE = Regex("""^\s+\.\.\. (\d+) more$""")
    }
}
