package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.Serializable

/** An Android library (aar) by its lock id and the folder it is extracted to. */
@Serializable
data class AndroidLibraryInfo(
    val name: String,
    @Serializable(with = FileAsStringSerializer::class)
    val dir: File,
)
