/*
 * Receives per-module parsing events from ProjectModel.parseModules, each tagged with the module
 * name.
 */
package org.melrator.ide.api

interface ModuleParsingStream {

    fun moduleParsingStarted(moduleName: String)

    fun warning(moduleName: String, warning: String)

    fun error(moduleName: String, error: String)

    fun moduleParsingFinished(result: ModuleParsingResult)

    /**
     * Outcome for one module; its model may be null.
     */
    class ModuleParsingResult(
        val moduleName: String,
        val warnings: List<String>,
        val errors: List<String>,
        val model: ModuleModel?,
    )
}
