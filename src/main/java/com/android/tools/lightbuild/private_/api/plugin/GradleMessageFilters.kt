/*
 * Classifies single lines of Gradle console output: whether a line opens or closes a failure
 * block, and whether it is noise to hide. Callers pass the line as plainLine and, for filtering,
 * also its trimmed form. Prefix checks on plainLine only match text that starts at column 0, while
 * checks on the trimmed line also catch indented messages. The object holds no state.
 */
package com.android.tools.lightbuild.private_.api.plugin

internal object GradleMessageFilters {

    /**
     * A failure block opens on either FAILURE banner or on a line matched by
     * TASK_FAILED_EXC_REGEX.
     */
    fun isFailureBlockStart(plainLine: String): Boolean {
        return plainLine.startsWith("FAILURE: Build failed") ||
            plainLine.startsWith("FAILURE: Build completed with") ||
            OutputMatchers.TASK_FAILED_EXC_REGEX.matches(plainLine)
    }

    /**
     * Only the final 'BUILD FAILED in' summary closes a block.
     */
    fun isFailureBlockEnd(plainLine: String): Boolean {
        return plainLine.startsWith("BUILD FAILED in")
    }

    /**
     * Returns true if any rule matches, and since every rule returns true, their order affects
     * only speed. The failure banners that isFailureBlockStart recognises are also filtered here,
     * so the two methods answer different questions about the same line.
     */
    fun shouldFilter(plainLine: String, trimmedLine: String): Boolean {
        if (plainLine.startsWith("> Configure project :")) return true
        if (plainLine.startsWith("Starting a Gradle Daemon") ||
            plainLine.startsWith("> Starting Daemon") ||
            plainLine.startsWith("> IDLE") ||
            plainLine.startsWith("> Evaluating settings") ||
            plainLine.startsWith("> Loading projects") ||
            plainLine.startsWith("> root project") ||
            plainLine.startsWith("Configuration cache entry stored.") ||
            plainLine.startsWith("BUILD SUCCESSFUL")
        ) return true
        if (OutputMatchers.ACTIONABLE_TASK_REGEX.matches(plainLine)) return true
        if (plainLine.startsWith("BUILD FAILED")) return true
        if (OutputMatchers.PROGRESS_BARS_REGEX.matches(plainLine)) return true
        // Drops separator lines made of dashes or equals signs.
        if (plainLine.startsWith("-----------") || plainLine.startsWith("==============================================================================")) return true
        if (OutputMatchers.TASK_FAILED_EXC_REGEX.matches(plainLine)) return true

        // Uses the trimmed line so indented copies of these messages are dropped too.
        if (isWellKnownMessageToFilter(trimmedLine)) return true

        return plainLine.startsWith("* What went wrong:") ||
            plainLine.startsWith("* Try:") ||
            trimmedLine.startsWith("> Run with ") ||
            trimmedLine.startsWith("> Get more help at") ||
            trimmedLine.startsWith("> A failure occurred while executing") ||
            trimmedLine.startsWith("> Task failed with an exception.") ||
            plainLine.startsWith("Execution failed for task") ||
            plainLine.startsWith("FAILURE: Build failed with an exception.") ||
            plainLine.startsWith("FAILURE: Build completed with") ||
            trimmedLine.contains("Compilation error. See log")
    }

    private fun isWellKnownMessageToFilter(trimmed: String): Boolean {
        if (trimmed == ">") return true
        if (OutputMatchers.LOG_LINE_REGEX.matches(trimmed)) return true
        if (trimmed.startsWith("[Incubating] Problems report is available at:")) return true
        if (trimmed.startsWith("Deprecated Gradle features were used in this build, making it incompatible with Gradle")) return true
        if (trimmed.startsWith("You can use '--warning-mode all' to show the individual deprecation warnings")) return true
        // Needs both the prefix and the page name, so the same sentence linking to any other page
        // is kept.
        if (trimmed.startsWith("For more on this, please refer to https://docs.gradle.org/") && trimmed.contains("userguide/command_line_interface.html")) return true
        if (trimmed.startsWith("Consider enabling configuration cache to speed up this build: https://docs.gradle.org/")) return true
        if (trimmed.startsWith("w: Detected multiple Kotlin daemon sessions at")) return true
        if (trimmed.contains("org.melrator.android.BaseAndroidPlugin apply : Applying Android")) return true
        if (trimmed.startsWith("SLF4J(W):")) return true
        if (trimmed.startsWith("SLF4J:")) return true
        if (trimmed.startsWith("Calculating task graph as no cached configuration is available for tasks:")) return true
        if (trimmed.startsWith("Calculating task graph as configuration cache cannot be reused because file")) return true
        if (trimmed.startsWith("Reusing configuration cache.")) return true
        if (trimmed.startsWith("Configuration cache entry reused.")) return true
        if (trimmed.startsWith("Critical Path Graph:")) return true
        if (trimmed.startsWith("WARNING: The option setting 'android.r8.gradual.support=true' is experimental.")) return true
        // Exact match, unlike the prefix checks around it.
        if (trimmed == "The current default is 'false'.") return true
        if (trimmed.contains("9;4;0") || trimmed.contains("9;4;1") || trimmed.contains("\u001B]9;4;")) return true
        // Drops any trimmed line that starts with '[' and ends in m, K, H or J, such as '[32m' or
        // '[2K'.
        if (trimmed.startsWith("[") && (trimmed.endsWith("m") || trimmed.endsWith("K") || trimmed.endsWith("H") || trimmed.endsWith("J"))) return true
        return false
    }
}
