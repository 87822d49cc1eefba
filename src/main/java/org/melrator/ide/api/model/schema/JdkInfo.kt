package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.Serializable

/** The JDK home the project builds with. */
@Serializable
data class JdkInfo(
    @Serializable(with = FileAsStringSerializer::class)
    val dir: File,
)
