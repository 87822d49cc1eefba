/*
 * Declares a contract for extensions configured from a map of named values.
 */
package com.android.tools.lightbuild.private_.api

interface ConfigurableExtension {
    fun configure(config: Map<String, Any?>)
}
