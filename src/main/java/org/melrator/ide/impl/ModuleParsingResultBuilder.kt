/*
 * Collects the warnings and errors for one module while it is parsed, forwarding each message to
 * the problem reporter and to the parsing stream as soon as it arrives. build then hands the
 * stream one finished result with all collected messages and an optional model.
 */
package org.melrator.ide.impl

import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity

import org.melrator.ide.api.ModuleParsingStream

class ModuleParsingResultBuilder(
    val parsingStream: ModuleParsingStream,
    val moduleName: String,
    private val reporter: ProblemReporter
) {
    /**
     * Both lists keep arrival order, and duplicate messages are kept too.
     */
    private val warnings = mutableListOf<String>()
    private val errors = mutableListOf<String>()

    /**
     * Reported to the reporter and the stream immediately, and also kept for the final result.
     */
    internal fun addWarning(message: String, t: Throwable? = null) {
        reporter.report(
            id = "IdeModelError",
            severity = Severity.WARNING,
            message = message,
            cause = t
        )
        parsingStream.warning(moduleName, message)
        warnings.add(message)
    }

    /**
     * Same three-way fan-out as addWarning at ERROR severity, under the same report id.
     */
    internal fun addError(message: String, t: Throwable? = null) {
        reporter.report(
            id = "IdeModelError",
            severity = Severity.ERROR,
            message = message,
            cause = t
        )
        parsingStream.error(moduleName, message)
        errors.add(message)
    }

    /**
     * Passing no model still reports the module as finished, carrying only its messages.
     */
    fun build(
        moduleModelImpl: ModuleModelImpl? = null
    ) {
        parsingStream.moduleParsingFinished(
            ModuleParsingStream.ModuleParsingResult(
                moduleName = moduleName,
                warnings = warnings,
                errors = errors,
                model = moduleModelImpl
            )
        )
    }
}
