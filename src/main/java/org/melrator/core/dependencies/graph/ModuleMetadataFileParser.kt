/*
 * Usable as a File-to-ModuleMetadata function: each call opens the file, parses it with the
 * optional listener via GradleModuleMetadataParser, and closes the stream even if parsing throws.
 */
package org.melrator.core.dependencies.graph

import java.io.File

import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.metadata.GradleModuleMetadataParser

internal class ModuleMetadataFileParser(
    private val listener: ResolutionListener?
) : (File) -> GradleModuleMetadataParser.ModuleMetadata {
    override fun invoke(file: File): GradleModuleMetadataParser.ModuleMetadata {
        return file.inputStream().use { GradleModuleMetadataParser.parse(it, listener) }
    }
}
