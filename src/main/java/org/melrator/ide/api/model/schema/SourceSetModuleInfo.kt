package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Metadata about a source-set-based module.
 */
@Serializable
@SerialName("sourceSetModule")
public data class SourceSetModuleInfo(
    override val name: String,
    @Serializable(with = FileAsStringSerializer::class)
    override val root: File,
    val platformInfo: PlatformInfo,
    val kotlinInfo: KotlinInfo? = null,

    /**
     * Tasks associated with this source set.
     */
    val taskInfoList: List<TaskInfo> = emptyList(),
) : ModuleInfo
