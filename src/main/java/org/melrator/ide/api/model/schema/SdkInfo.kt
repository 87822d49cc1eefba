package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.Serializable

/** The Android SDK folder. */
@Serializable
data class SdkInfo(
    @Serializable(with = FileAsStringSerializer::class)
    val dir: File,
)
