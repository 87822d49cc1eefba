package org.melrator.cli.api

import com.android.tools.lightbuild.internal.api.Project

/**
 * Centralized utility for translating Lume's semantic dependency concepts 
 * into Android Gradle Plugin compatible scopes and parsing logic.
 */
object GradleExportHelper {

    /**
     * Strips a `testFixtures(...)` wrapper from a raw dependency string.
     * Example: `testFixtures("com.foo:bar")` → `(true, "com.foo:bar")`
     * Example: `"com.foo:bar"` → `(false, "com.foo:bar")`
     */
    fun parseTestFixtures(input: String): Pair<Boolean, String> {
        // Both ends must match, so an unclosed "testFixtures(" is returned unchanged with false.
        val isFixtures = input.startsWith("testFixtures(") && input.endsWith(")")
        val cleanInput = if (isFixtures) {
            // Only the last ")" is dropped and surrounding single or double quotes trimmed, e.g.
            // testFixtures('com.foo:bar') gives "com.foo:bar".
            input.substringAfter("testFixtures(").substringBeforeLast(")").trim('"', '\'')
        } else {
            input
        }
        return Pair(isFixtures, cleanInput)
    }

    /**
     * Maps a source set name and boolean dependency flags to a standard Gradle configuration scope.
     */
    fun mapToGradleScope(sourceSetName: String, exported: Boolean, compile: Boolean, runtime: Boolean): String {
        val sb = StringBuilder()
        
        // Prefix mapping
        val prefix: String = when (sourceSetName) {
            "main" -> ""
            "test" -> "test"
            "testFixtures" -> "testFixtures"
            "androidTest" -> "androidTest"
            else -> sourceSetName
        }
        // Any other source set name becomes the prefix verbatim, e.g. "debug" gives
        // "debugImplementation".
        sb.append(prefix)

        // Branch order matters: the exported flag counts only when compile is set, so exported
        // runtime-only gives "RuntimeOnly".
        val suffix = when {
            exported && compile && runtime -> "Api"
            !exported && compile && runtime -> "Implementation"
            exported && compile && !runtime -> "CompileOnlyApi"
            compile && !runtime -> "CompileOnly"
            !compile && runtime -> "RuntimeOnly"
            !compile && !runtime -> "CompileOnly" // default fallback
            else -> "Implementation"
        }
        
        sb.append(suffix)
        val fullScope = sb.toString()
        
        // Final translation (e.g. 'main' prefix wipes itself out)
        val translated = if (fullScope.isEmpty()) {
            "implementation"
        } else {
            // Lowercasing the first character turns a bare suffix into a root scope, e.g. main
            // with exported, compile and runtime gives "Api", then "api"; "test" gives "testApi",
            // then "testImplementation".
            val mainTranslated = fullScope[0].lowercase() + fullScope.substring(1)
            // Drop a leftover 'main' prefix and map API variants of test scopes to their non-API forms
            when (mainTranslated) {
                "mainImplementation" -> "implementation"
                "mainApi" -> "api"
                "mainCompileOnly" -> "compileOnly"
                "mainRuntimeOnly" -> "runtimeOnly"
                "mainCompileOnlyApi" -> "compileOnlyApi"
                "testApi" -> "testImplementation"
                "testCompileOnlyApi" -> "testCompileOnly"
                "androidTestApi" -> "androidTestImplementation"
                "androidTestCompileOnlyApi" -> "androidTestCompileOnly"
                else -> mainTranslated
            }
        }
        
        return translated
    }

    /**
     * Convenience overload for [DependencyRef].
     */
    fun mapToGradleScope(sourceSetName: String, depRef: DependencyRef): String =
        mapToGradleScope(sourceSetName, depRef.exported, depRef.compile, depRef.runtime)

    /**
     * Convenience overload for internal [Project.ProjectDependency].
     */
    fun mapToGradleScope(sourceSetName: String, dep: Project.ProjectDependency): String =
        mapToGradleScope(sourceSetName, dep.exported, dep.compile, dep.runtime)
}
