package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A module that holds no sources itself; [children] names its source-set modules.
 */
@Serializable
@SerialName("holderModule")
data class HolderModuleInfo(
    override val name: String,
    @Serializable(with = FileAsStringSerializer::class)
    override val root: File,
    val children: List<String> = emptyList(),
) : ModuleInfo
