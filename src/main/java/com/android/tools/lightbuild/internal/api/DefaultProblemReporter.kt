/*
 * Writes each problem as one line on the given stream and sets a sticky flag on ERROR or FATAL;
 * the flag is never cleared here.
 */
package com.android.tools.lightbuild.internal.api

import java.io.PrintStream

/**
 * Prints each problem as `SEVERITY: file:line:column: message [id]` (the position parts only when
 * known) and remembers whether any error was reported.
 */
open class DefaultProblemReporter(private val out: PrintStream = System.err) : ProblemReporter {
    /**
     * Volatile, so a flag set by a report on one thread is seen by other threads that read
     * hasErrors.
     */
    @Volatile
    override var hasErrors: Boolean = false
        protected set

    override fun report(
        id: String,
        severity: Severity,
        message: String,
        cause: Throwable?,
        location: ProblemLocation?,
        detail1: Any?,
        detail2: Any?
    ) {
        if (severity == Severity.ERROR || severity == Severity.FATAL) hasErrors = true
        val where = location?.let { loc ->
            buildString {
                append(loc.file.path)
                if (loc.startLine >= 0) append(':').append(loc.startLine)
                if (loc.startLine >= 0 && loc.startColumn >= 0) append(':').append(loc.startColumn)
                append(": ")
            }
        }.orEmpty()
        // Locking on the stream keeps lines from concurrent reports from interleaving.
        synchronized(out) {
            out.println("$severity: $where$message [$id]")
        }
    }
}
