/*
 * Serializes File fields of the IDE model as plain path strings, with an optional base folder
 * applied to relative paths on reading.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.KSerializer
import kotlinx.serialization.descriptors.PrimitiveKind
import kotlinx.serialization.descriptors.PrimitiveSerialDescriptor
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder

/**
 * Writes a [File] as its path text. On reading, a relative path resolves against the folder in
 * the `lume.serialize.relative.to` system property when it is set, and stays as it is otherwise.
 */
object FileAsStringSerializer : KSerializer<File> {
    const val RELATIVE_TO_PROPERTY = "lume.serialize.relative.to"

    override val descriptor: SerialDescriptor =
        PrimitiveSerialDescriptor("org.melrator.ide.api.model.schema.File", PrimitiveKind.STRING)

    override fun serialize(encoder: Encoder, value: File) {
        encoder.encodeString(value.path)
    }

    override fun deserialize(decoder: Decoder): File {
        val file = File(decoder.decodeString())
        // The property is read on every decode. With base "/w", "app/src" becomes /w/app/src,
        // while "/x" stays as it is. Writing never relativizes, so relative paths round-trip
        // unchanged when the property is unset.
        val base = System.getProperty(RELATIVE_TO_PROPERTY)
        return if (base != null && !file.isAbsolute) File(base, file.path) else file
    }
}
