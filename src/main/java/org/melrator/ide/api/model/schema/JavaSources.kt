/*
 * Keeps the derived folders as serialized fields. The private primary constructor means code can
 * build an instance only from a name and a root, which keeps the folders consistent.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.Serializable

/**
 * Source folders of a JVM source set. As with [AndroidSources], code sets only the module root
 * and the name; the folders derive from them: root "/p" and name "test" give "/p/src/test/java".
 */
@Serializable
class JavaSources private constructor(
    val name: String,
    @Serializable(with = FileAsStringSerializer::class)
    val folder: File,
    @Serializable(with = FileAsStringSerializer::class)
    val javaDirectories: File,
    @Serializable(with = FileAsStringSerializer::class)
    val kotlinDirectories: File,
    @Serializable(with = FileAsStringSerializer::class)
    val resourcesDirectories: File,
) {
    /**
     * Example: name "main" and root /p give /p/src/main plus its java, kotlin and resources
     * subfolders.
     */
    constructor(name: String, root: File) : this(
        name,
        root.resolve("src/$name"),
        root.resolve("src/$name/java"),
        root.resolve("src/$name/kotlin"),
        root.resolve("src/$name/resources"),
    )
}
