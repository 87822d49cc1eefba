package org.melrator.cli.impl.dsl

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import java.io.File
import java.nio.file.InvalidPathException
import java.nio.file.Paths
import org.melrator.cli.api.YamlParser
import org.yaml.snakeyaml.nodes.Node

object DslValidationUtils {

    /** Returns true if the path is a legal filesystem path (e.g., relative, no illegal characters). */
    fun isSafeRelativePath(pathString: String): Boolean {
        // Blank input, including an empty string, is never a valid path.
        if (pathString.isBlank()) return false

        // Simple regex to reject special characters
        // that might be interpreted weirdly by shells or filesystems.
        val illegalChars = Regex("[<>:\"|?*]")
        // Colons are rejected here, so drive forms like C:dir fail before parsing.
        if (illegalChars.containsMatchIn(pathString)) return false

        return try {
            // Paths.get throws InvalidPathException for strings the platform cannot parse, such as
            // ones holding NUL.
            val path = Paths.get(pathString)
            // Reject absolute paths
            if (path.isAbsolute) return false
            // Reject paths with drive letters/roots
            path.root == null
        } catch (e: InvalidPathException) {
            // Unparseable input counts as unsafe instead of propagating the exception.
            false
        }
    }

    /**
     * Strict check for Lume module references.
     * Rules:
     * 1. Must be a safe relative path (see [isSafeRelativePath]).
     * 2. Cannot contain '.' (implying a file extension).
     */
    fun isSafeModuleReference(pathString: String): Boolean {
        // 1. If it starts with "//", it's a root-relative path.
        // We strip it to check the relative part validity.
        val normalizedPath = if (pathString.startsWith("//")) pathString.substring(2) else pathString

        // 2. Re-use the generic safety check (no Windows drives, no illegal chars)
        if (!isSafeRelativePath(normalizedPath)) return false

        // 3. References cannot have a file extension.
        return !normalizedPath.contains(".")
    }

    fun report(
        reporter: ProblemReporter?,
        file: File?,
        node: Node?,
        message: String
    ) {
        // With no reporter, the problem is dropped.
        if (reporter == null) return
        val location = if (file != null && node != null) {
            // SnakeYAML marks are 0-based; adding 1 gives the 1-based line and column a reporter
            // shows.
            ProblemLocation(
                file = file,
                startLine = node.startMark.line + 1,
                startColumn = node.startMark.column + 1
            )
        } else {
            // A missing node yields line 0 and column 0, since -1 + 1 is 0.
            ProblemLocation(
                file ?: File(""),
                startLine = (node?.startMark?.line ?: -1) + 1,
                startColumn = (node?.startMark?.column ?: -1) + 1
            )
        }

        // Every problem is reported with the same id and ERROR severity.
        reporter.report(
            id = "InvalidConfiguration",
            severity = Severity.ERROR,
            message = message,
            location = location
        )
    }

    fun report(
        reporter: ProblemReporter?,
        file: File?,
        rootNode: Node?,
        path: String,
        message: String
    ) {
        // If the path is not found, it falls back to the root node, so the report still gets a
        // location.
        val node = rootNode?.let { YamlParser.findNodeByPath(it, path) ?: it }
        report(reporter, file, node, message)
    }
}
