/*
 * Picks the dependency cache directory from the first source that gives a value: an explicit
 * override, the LUME_DEPENDENCY_CACHE variable, TEST_TMPDIR, then the user home. The environment
 * and property lookups can be passed in as functions for tests.
 */
package org.melrator.cli.api

import java.io.File

object LumeCache {
    const val LUME_DEPENDENCY_CACHE_ENV = "LUME_DEPENDENCY_CACHE"

    /**
     * Resolve the cache directory in a testable manner.
     */
    fun getCacheDir(
        override: File? = null,
        getEnv: (String) -> String? = { System.getenv(it) },
        getProperty: (String) -> String? = { System.getProperty(it) }
    ): File {
        override?.let { return it }
        
        // The variable's value is used as the cache directory itself, with no subpath appended.
        getEnv(LUME_DEPENDENCY_CACHE_ENV)?.let { return File(it) }
        
        getEnv("TEST_TMPDIR")?.let { testTmpDir ->
            return File(testTmpDir, ".lightbuild/m2-cache")
        }
        
        // If user.home is unset, the result is the relative path ./.lightbuild/m2-cache under the
        // working directory.
        val userHome = getProperty("user.home") ?: "."
        return File(userHome, ".lightbuild/m2-cache")
    }
}
