/*
 * Serializable task record: task name, optional output file, and a test flag that defaults to
 * false.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.Serializable

@Serializable
data class TaskInfo(
    val task: String,
    @Serializable(with = FileAsStringSerializer::class)
    val outputFilePath: File?,
    val isTest: Boolean = false,
)
