package org.melrator.ide.api.model.schema

import kotlinx.serialization.Serializable

/** The lightbuild version the project asks for. */
@Serializable
data class LightbuildInfo(val version: String)
