package com.android.tools.lightbuild.private_.api.plugin

/** Patterns for lines of Gradle's plain console (`--console=plain`), matched without escapes. */
internal object OutputMatchers {
    /** `> Task :app:compileKotlin UP-TO-DATE`: the task path, then its status (may be empty). */
    val TASK_HEADER_REGEX = Regex("""^> Task (\S+)(.*)$""")

    /** `1: Task failed with an exception.`, which opens each failure of a `--continue` build. */
    val TASK_FAILED_EXC_REGEX = Regex("""^\d+: Task failed with an exception\.$""")

    /** `12 actionable tasks: 2 executed, 10 up-to-date`. */
    val ACTIONABLE_TASK_REGEX = Regex("""^\d+ actionable tasks?: .*$""")

    /** The rich console's progress bar, `<=====--------> 40% EXECUTING [3s]`. */
    val PROGRESS_BARS_REGEX = Regex("""^<[-=>]*>\s*\d+%.*$""")

    /** The header line of java.util.logging's default format: `Dec 15, 2026 3:36:30 AM a.b.C method`. */
    val LOG_LINE_REGEX = Regex("""^[A-Z][a-z]{2} \d{1,2}, \d{4},? \d{1,2}:\d{2}:\d{2}\s?[AP]M [\w.$]+ \S+$""")

    /** Words that mark a line outside a failure block as an error. */
    val ERROR_KEYWORD_REGEX = Regex("""(?i)(\berror\b|exception\b|\bfailed\b|\bfailure\b)""")
}
