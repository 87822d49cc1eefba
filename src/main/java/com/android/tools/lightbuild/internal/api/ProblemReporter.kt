/*
 * Callers pass an id, a severity and a message, and may add a cause, a location and two free
 * details, all null by default; hasErrors lets them decide afterwards whether to stop.
 */
package com.android.tools.lightbuild.internal.api

/** Receives problems found while reading configuration, resolving and building. */
interface ProblemReporter {
    fun report(
        id: String,
        severity: Severity,
        message: String,
        cause: Throwable? = null,
        location: ProblemLocation? = null,
        detail1: Any? = null,
        detail2: Any? = null
    )

    /** True once an ERROR or FATAL problem has been reported. */
    val hasErrors: Boolean
}
