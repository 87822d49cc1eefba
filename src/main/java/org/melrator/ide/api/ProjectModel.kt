/*
 * Project returned by IdeApi.openProject, whose modules can be listed, parsed into a
 * ModuleParsingStream, and exported.
 */
package org.melrator.ide.api

import java.io.File

interface ProjectModel {

    fun modulesList(): List<String>

    fun parseModules(
        parsingStream: ModuleParsingStream,
        modules: List<String>,
    )

    fun export(output: File)

    fun export(
        listener: ExportOutputListener = EmptyOutputListener,
    )
}
