package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.Serializable

/** A jar library by its lock id and its file in the dependency cache. */
@Serializable
data class LibraryInfo(
    val name: String,
    @Serializable(with = FileAsStringSerializer::class)
    val file: File,
)
