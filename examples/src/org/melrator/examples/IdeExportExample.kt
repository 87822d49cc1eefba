/*
 * Opens a project through the IDE API, writes its export to a file, then parses that file back as
 * SyncInfo to print how many modules, libraries and dependency edges it holds.
 */
package org.melrator.examples

import java.io.File
import java.nio.file.Path
import org.melrator.ide.api.IdeApi
import org.melrator.ide.api.model.schema.SyncInfo
import org.melrator.ide.api.model.schema.SyncInfoParser

/**
 * Opens the sample project `examples/sample` as an IDE would and writes its export (JSON) to the
 * file given as argument; the export first refreshes each module's resolved.deps.
 */
fun main(args: Array<String>) {
    // singleOrNull is null for zero or several arguments, so anything but exactly one argument
    // stops with the usage message.
    val output = File(args.singleOrNull() ?: error("usage: IdeExportExample <output.json>"))
    val project = IdeApi.create().openProject(Path.of("examples/sample"))
    println("modules: ${project.modulesList()}")
    project.export(output)
    val info = SyncInfoParser().load(output, SyncInfo::class)
    println("wrote ${output.absolutePath}: ${info.modules.size} modules, ${info.libraries.size} libraries, " +
        "${info.dependencyInfo.size} dependency edges")
}
