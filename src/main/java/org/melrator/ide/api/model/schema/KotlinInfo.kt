package org.melrator.ide.api.model.schema

import kotlinx.serialization.Serializable

/**
 * Kotlin language and API levels (such as "2.3") and the stdlib coordinate, when known.
 */
@Serializable
data class KotlinInfo(
    val languageLevel: String,
    val apiLevel: String,
    val stdlib: String? = null,
)
