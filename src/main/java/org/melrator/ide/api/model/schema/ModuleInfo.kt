/*
 * Sealed base of exported modules, giving each a name and root folder; subtypes are told apart by
 * serial name.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.Serializable

/**
 * A module of the exported model: a [HolderModuleInfo] groups the [SourceSetModuleInfo]s of one
 * module (and the project root holds the whole project).
 */
@Serializable
sealed interface ModuleInfo {
    val name: String
    val root: File
}
