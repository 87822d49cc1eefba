package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.Serializable

/** The build binary an IDE runs and the environment it sets for it, as text values. */
@Serializable
data class BuildInfo(
    @Serializable(with = FileAsStringSerializer::class)
    val binary: File,
    val environment: Map<String, String> = emptyMap(),
)
