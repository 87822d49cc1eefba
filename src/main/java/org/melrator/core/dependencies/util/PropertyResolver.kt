package org.melrator.core.dependencies.util

/**
 * Resolves ${key} property placeholders in strings.
 */
object PropertyResolver {

    /**
     * The key is the text up to the first closing brace, and "${}" never matches.
     */
    private val propertyRegex = Regex("""\$\{([^}]+)}""")

    /**
     * Replaces all ${key} placeholders in a string with the corresponding property value.
     */
    fun substitute(text: String, properties: Map<String, String>): String {
        if (!text.contains("\${")) return text

        return propertyRegex.replace(text) { matchResult ->
            val key = matchResult.groupValues[1]
            // Unknown keys keep their placeholder text unchanged.
            properties[key] ?: matchResult.value // Leave as-is if property not found
        }
    }

    /**
     * Resolves nested property references iteratively, for at most 10 passes.
     * For example: version.lib = ${base.version}, version.other = ${version.lib}
     */
    fun resolveProperties(props: Map<String, String>): Map<String, String> {
        val resolved = props.toMutableMap()
        var changed = true
        var iterations = 0
        val maxIterations = 10

        // The pass limit stops self-growing values such as a = x${a}, which leaves them partly
        // expanded.
        while (changed && iterations < maxIterations) {
            changed = false
            // Values replaced earlier in a pass are seen by later keys, so a chain can settle in
            // one pass.
            resolved.keys.toList().forEach { key ->
                val value = resolved[key] ?: return@forEach
                if (value.contains("\${")) {
                    val newVal = substitute(value, resolved)
                    if (newVal != value) {
                        resolved[key] = newVal
                        changed = true
                    }
                }
            }
            iterations++
        }

        return resolved
    }
}
