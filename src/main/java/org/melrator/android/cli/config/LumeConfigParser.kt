/*
 * Reads a project's YAML into a LumeConfig. Problems found while parsing are collected, not
 * printed, and are used only in the exception message when the version is missing.
 */
package org.melrator.android.cli.config

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.util.LumePaths
import java.io.File
import org.melrator.cli.api.YamlParser

object LumeConfigParser {
    /**
     * Reads the Lightbuild version and the project root of the project in [projectDir].
     * Fails when `project.lightbuild.yaml` gives no `lightbuild.version`; the message names the
     * file, the key and any problem found while reading the file.
     */
    fun parseProjectConfig(projectDir: File): LumeConfig {
        // Making the path absolute means projectRoot does not depend on the working folder.
        val root = projectDir.absoluteFile
        val file = File(root, LumePaths.PROJECT_FILE_NAME)
        val problems = mutableListOf<String>()
        val reporter = object : ProblemReporter {
            override var hasErrors = false
            override fun report(
                id: String, severity: Severity, message: String, cause: Throwable?,
                location: ProblemLocation?, detail1: Any?, detail2: Any?,
            ) {
                if (severity == Severity.ERROR || severity == Severity.FATAL) hasErrors = true
                problems.add("$severity: $message")
            }
        }
        val (config, _) = YamlParser.parseProject(file, reporter, validateSchema = false)
        // A blank version counts as missing and throws like an absent one.
        val version = config.lume?.version?.takeIf { it.isNotBlank() }
            ?: throw IllegalStateException(
                (listOf("No Lightbuild version in ${file.path}: set 'lightbuild.version'.") + problems)
                    .joinToString("\n"),
            )
        return LumeConfig(version, root)
    }
}
