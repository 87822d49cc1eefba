/*
 * Describes one Android source set in a serializable form: a name, the compiled class directories,
 * an SDK target hash string, a root folder, and the manifest and per-kind source directories. The
 * primary constructor is private, so callers build instances through the secondary constructor or
 * forTest, and both derive every path from a single folder. Each File value is encoded as a string
 * by FileAsStringSerializer.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.Serializable

/**
 * Serialization works on the primary constructor's properties, so the derived paths are stored
 * too, and decoding sets them from those strings.
 */
@Serializable
class AndroidSources private constructor(
    val name: String,
    val classesDirs: List<@Serializable(with = FileAsStringSerializer::class) File>,
    val sdkTargetHashString: String,
    @Serializable(with = FileAsStringSerializer::class)
    val folder: File,
    @Serializable(with = FileAsStringSerializer::class)
    val manifestFile: File,
    @Serializable(with = FileAsStringSerializer::class)
    val javaDirectories: File,
    @Serializable(with = FileAsStringSerializer::class)
    val kotlinDirectories: File,
    @Serializable(with = FileAsStringSerializer::class)
    val resourcesDirectories: File,
    @Serializable(with = FileAsStringSerializer::class)
    val resDirectories: File,
    @Serializable(with = FileAsStringSerializer::class)
    val assetsDirectories: File,
    @Serializable(with = FileAsStringSerializer::class)
    val jniLibsDirectories: File,
    @Serializable(with = FileAsStringSerializer::class)
    val shadersDirectories: File,
    @Serializable(with = FileAsStringSerializer::class)
    val baselineProfileDirectories: File,
    @Serializable(with = FileAsStringSerializer::class)
    val keepRulesDirectories: File,
    @Serializable(with = FileAsStringSerializer::class)
    val aarKeepRulesDirectories: File,
) {
    /**
     * Resolves each path as a fixed child of folder, so folder /p/src/main gives manifest
     * /p/src/main/AndroidManifest.xml and res directory /p/src/main/res.
     */
    constructor(
        name: String,
        classesDirs: List<File>,
        sdkTargetHashString: String,
        folder: File,
    ) : this(
        name,
        classesDirs,
        sdkTargetHashString,
        folder,
        folder.resolve("AndroidManifest.xml"),
        folder.resolve("java"),
        folder.resolve("kotlin"),
        folder.resolve("resources"),
        folder.resolve("res"),
        folder.resolve("assets"),
        folder.resolve("jniLibs"),
        folder.resolve("shaders"),
        folder.resolve("baseline"),
        folder.resolve("keep"),
        folder.resolve("aar"),
    )

    companion object {
        // Places the set under root/src/name, so root /p with name debug gives folder
        // /p/src/debug.
        fun forTest(name: String, classesDirs: List<File>, sdkTargetHashString: String, root: File): AndroidSources {
            return AndroidSources(name, classesDirs, sdkTargetHashString, root.resolve("src").resolve(name))
        }
    }
}
