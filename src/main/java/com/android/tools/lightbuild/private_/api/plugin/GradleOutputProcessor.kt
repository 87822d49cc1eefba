/*
 * Turns raw Gradle output into filtered, colored lines passed to printLine. Outside verbose mode,
 * each line goes through stackTraceProcessor, which hands lines back to processLineInternal. That
 * method strips escapes, tracks failure blocks, drops filtered lines and sorts the rest into task
 * headers, parsed compiler messages or plain text. printColored merges runs of blank lines into
 * one. process resets the shared state per stream; callers using processLine directly should end
 * with flushRemaining, as process does.
 */
package com.android.tools.lightbuild.private_.api.plugin

import com.android.tools.lightbuild.internal.api.Severity
import com.github.ajalt.mordant.rendering.TextColors
import java.io.InputStream

class GradleOutputProcessor(
  private val printLine: (String) -> Unit,
  private val isInteractive: Boolean = true,
  private val isVerbose: Boolean = false,
  private val onProgress: ((percent: Int?, desc: String?) -> Unit)? = null,
) {
  /**
   * While set, every unfiltered line prints red, even when not interactive.
   */
  private var inFailureBlock = false
  private var printedAnything = false
  /**
   * Set by a blank line only after something was printed, so leading blanks are dropped and a run
   * of blanks becomes one empty line.
   */
  private var pendingBlankLine = false

  /**
   * Cleared only by process, so messages fed through processLine stay deduplicated across calls.
   */
  private val emittedCompilerErrors = mutableSetOf<String>()

  private val stackTraceProcessor = StackTraceProcessor(::processLineInternal)

  fun process(inputStream: InputStream) {
    if (isVerbose) {
      // Verbose mode skips the state reset as well as all filtering.
      inputStream.bufferedReader().useLines { lines -> lines.forEach(printLine) }
      return
    }

    inFailureBlock = false
    printedAnything = false
    pendingBlankLine = false

    emittedCompilerErrors.clear()
    stackTraceProcessor.reset()

    inputStream.bufferedReader().useLines { lines ->
      lines.forEach { processLine(it) }
      flushRemaining()
    }
  }
  
  fun flushRemaining() {
    stackTraceProcessor.flush()
  }

  fun processLine(line: String) {
    if (isVerbose) {
      printLine(line)
      return
    }
    stackTraceProcessor.processLine(line)
  }

  internal fun processLineInternal(line: String) {
    val withoutEscapes = OutputSanitizer.removeEscapes(line)
    val plainLine = withoutEscapes.trimStart()
    val trimmed = plainLine.trim()

    if (plainLine.startsWith("##teamcity")) {
      printLine(plainLine)
      return
    }

    if (GradleMessageFilters.isFailureBlockStart(plainLine)) {
      inFailureBlock = true
    }
    // A line matching both start and end leaves the block closed.
    if (inFailureBlock && GradleMessageFilters.isFailureBlockEnd(plainLine)) {
      inFailureBlock = false
    }

    // Runs after the block update, so a filtered start or end line still toggles the state.
    if (GradleMessageFilters.shouldFilter(plainLine, trimmed)) {
      return
    }

    if (inFailureBlock) {
      printColored(withoutEscapes, trimmed) { TextColors.red(it) }
      return
    }

    val headerMatch = OutputMatchers.TASK_HEADER_REGEX.find(plainLine)
    if (headerMatch != null) {
      val taskName = headerMatch.groupValues[1]
      val statusStr = headerMatch.groupValues[2].trim()

      val isGradleTask = taskName.startsWith(":")
      // Finished Gradle tasks, whose names begin with ':', print nothing.
      if (isGradleTask && (statusStr.contains("EXECUTED") || statusStr.contains("UP-TO-DATE") || statusStr.contains("FROM-CACHE"))) {
        return
      }

      if (isGradleTask && (statusStr.isEmpty() || statusStr == "EXECUTING")) {
        onProgress?.invoke(null, "Executing $taskName")
        // Non-interactive mode falls through to the last branch and prints the header uncolored.
        if (isInteractive) return
      }

      if (statusStr.endsWith("FAILED")) {
        printColored(withoutEscapes, withoutEscapes.trim()) { if (isInteractive) TextColors.red(it) else it }
      } else if (!isGradleTask) {
        printColored(withoutEscapes, withoutEscapes.trim()) { if (isInteractive) TextColors.gray(it) else it }
      } else {
        if (!isInteractive) {
           printLine(withoutEscapes)
        }
      }
      return
    }

    val parsedOutput = CompilerOutputParser.tryParseCompilerOutput(withoutEscapes)
    if (parsedOutput != null) {
      val severity = parsedOutput.severity
      val msg = parsedOutput.formattedMessage

      // add returns false for a key already seen, so a repeated message is skipped.
      if (!emittedCompilerErrors.add(parsedOutput.deduplicationKey)) return

      when (severity) {
        Severity.ERROR -> printColored(msg, msg) { if (isInteractive) TextColors.red(it) else it }
        Severity.WARNING -> printColored(msg, msg) { if (isInteractive) TextColors.yellow(it) else it }
        else -> printColored(msg, msg) { if (isInteractive) TextColors.gray(it) else it }
      }
      return
    }

    if (OutputMatchers.ERROR_KEYWORD_REGEX.containsMatchIn(plainLine)) {
      printColored(withoutEscapes, trimmed) { if (isInteractive) TextColors.red(it) else it }
    } else {
      printColored(withoutEscapes, trimmed) { if (isInteractive) TextColors.gray(it) else it }
    }
  }

  private fun printColored(rawLine: String, trimmedLine: String, color: (String) -> String) {
    if (trimmedLine.isEmpty()) {
      if (printedAnything) pendingBlankLine = true
      return
    }
    val processed = color(rawLine).trimEnd()
    // A line starting with "Task //" clears a pending blank without printing it.
    if (pendingBlankLine && !trimmedLine.startsWith("Task //")) {
      printLine("")
    }
    pendingBlankLine = false
    printedAnything = true
    printLine(processed)
  }
}
