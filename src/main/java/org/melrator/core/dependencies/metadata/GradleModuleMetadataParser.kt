/*
 * Parses a Gradle module metadata JSON file into plain data classes in one pass. parse reads the
 * whole stream, warns on an unexpected format, and maps each variant through small JsonObject
 * helpers. These helpers turn missing or ill-typed fields into null, empty texts, empty lists or
 * empty maps rather than failing.
 */
package org.melrator.core.dependencies.metadata

import com.android.tools.lightbuild.internal.api.Severity
import java.io.InputStream
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull
import org.melrator.core.dependencies.ResolutionListener

/**
 * Reads Gradle module metadata (`.module` files, format 1.x): the variants with their
 * attributes, dependencies, dependency constraints, files and `available-at` redirections.
 */
object GradleModuleMetadataParser {

    data class ModuleMetadata(val formatVersion: String?, val variants: List<Variant>)

    data class Variant(
        val name: String,
        val attributes: Map<String, String>,
        val dependencies: List<Dependency>,
        val dependencyConstraints: List<Dependency>,
        val files: List<FileRef>,
        val availableAt: AvailableAt?
    )

    /** [version] is `strictly`, else `requires`, else `prefers`; null when the metadata gives none. */
    data class Dependency(val group: String, val module: String, val version: String?, val attributes: Map<String, String>) {
        val isPlatform: Boolean get() = attributes["org.gradle.category"].let { it == "platform" || it == "enforced-platform" }
    }

    /** [url] is relative to the `.module` file. */
    data class FileRef(val name: String, val url: String, val sha256: String?)

    data class AvailableAt(val url: String, val group: String, val module: String, val version: String)

    /**
     * Parses one metadata file. A format other than 1.x is reported to [listener] as a warning
     * and read as far as it matches; malformed JSON throws.
     */
    fun parse(input: InputStream, listener: ResolutionListener?): ModuleMetadata {
        /**
         * A root that is not a JSON object fails this cast with a ClassCastException.
         */
        val root = Json.parseToJsonElement(input.readBytes().decodeToString()) as JsonObject
        val format = root.str("formatVersion")
        /**
         * A missing format also counts as unsupported and is warned about, with `null` in the
         * message.
         */
        if (format?.startsWith("1.") != true) {
            listener?.report("GradleMetadataFormat", Severity.WARNING, "Unsupported Gradle module metadata format: $format")
        }
        val variants = root.list("variants").map { v ->
            Variant(
                name = v.str("name") ?: "",
                attributes = v.attributes(),
                dependencies = v.list("dependencies").map { it.dependency() },
                dependencyConstraints = v.list("dependencyConstraints").map { it.dependency() },
                files = v.list("files").map { FileRef(it.str("name") ?: "", it.str("url") ?: it.str("name") ?: "", it.str("sha256")) },
                availableAt = (v["available-at"] as? JsonObject)?.let {
                    AvailableAt(it.str("url") ?: "", it.str("group") ?: "", it.str("module") ?: "", it.str("version") ?: "")
                }
            )
        }
        return ModuleMetadata(format, variants)
    }

    private fun JsonObject.dependency(): Dependency {
        val version = this["version"] as? JsonObject
        // Example: a version object with requires 1.2 and strictly 1.3 yields 1.3. A version
        // object with none of the three keys, or no version object at all, yields null.
        val text = version?.let { it.str("strictly") ?: it.str("requires") ?: it.str("prefers") }
        return Dependency(str("group") ?: "", str("module") ?: "", text, attributes())
    }

    /** Attribute values may be text, numbers or booleans; all are kept as text. */
    private fun JsonObject.attributes(): Map<String, String> =
        (this["attributes"] as? JsonObject)?.mapValues { (it.value as? JsonPrimitive)?.contentOrNull ?: it.value.toString() } ?: emptyMap()

    /**
     * Null for a missing key, a JSON null, or an object or array value.
     */
    private fun JsonObject.str(key: String): String? = (this[key] as? JsonPrimitive)?.contentOrNull

    /**
     * Array elements that are not objects are dropped.
     */
    private fun JsonObject.list(key: String): List<JsonObject> = (this[key] as? JsonArray)?.filterIsInstance<JsonObject>() ?: emptyList()
}
