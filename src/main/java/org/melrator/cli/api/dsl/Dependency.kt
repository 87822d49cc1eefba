package org.melrator.cli.api.dsl

interface Dependency {
    val id: String
    /**
     * Compile and runtime visibility are set independently; see the two flag enums.
     */
    val compileFlag: CompileFlag
    val runtimeFlag: RuntimeFlag
    val type: String?

    enum class CompileFlag {
        /**
         * The dependency is available both in compile classpath and in runtime classpath, and it is transitive (exported to other
         * modules compiling against this module).
         */
        PUBLIC,

        /**
         * The dependency is available both in compile classpath and in runtime classpath, but it's non-transitive (not exported to
         * other modules compiling against this module).
         */
        PRIVATE,

        /**
         * The dependency is neither in compile classpath nor in runtime classpath.
         */
        OFF;

        // Lowercase form of the constant, e.g. PRIVATE gives "private".
        val lowercaseName = name.lowercase()

        companion object {
            // PRIVATE means on both classpaths but not exported to dependent modules.
            val DEFAULT_VALUE = PRIVATE
        }
    }

    enum class RuntimeFlag {
        /**
         * The dependency is available in runtime classpath.
         */
        PUBLIC,

        /**
         * The dependency is neither in compile classpath nor in runtime classpath.
         */
        OFF;

        /**
         * Lowercase form of the constant, e.g. PUBLIC gives "public".
         */
        val lowercaseName: String = name.lowercase()

        companion object {
            // PUBLIC means the dependency is on the runtime classpath.
            val DEFAULT_VALUE = PUBLIC
        }
    }
}
