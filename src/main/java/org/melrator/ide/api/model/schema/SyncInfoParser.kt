/*
 * Decodes JSON data files into serializable model objects and opens projects through the IDE API.
 * One shared Json instance decodes every file, using a polymorphic module for the PlatformInfo
 * subtypes. A file that starts with the marker sets a system property only for the duration of its
 * decode, and the marker is removed before parsing.
 */
package org.melrator.ide.api.model.schema

import com.android.tools.lightbuild.internal.api.DefaultProblemReporter
import java.io.File
import java.nio.file.Path
import kotlin.io.readText
import kotlin.reflect.KClass
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.SerializersModule
import kotlinx.serialization.modules.polymorphic
import kotlinx.serialization.modules.subclass
import kotlinx.serialization.serializer
import org.melrator.ide.api.IdeApi
import org.melrator.ide.api.ProjectModel

class SyncInfoParser {
    companion object {
        const val RELATIVE_TO_USER_DIR_MARKER = "#RELATIVE_TO_USER_DIR#"
    }

    /**
     * Lets fields typed as PlatformInfo decode into these concrete subtypes; a subtype not
     * registered here cannot be decoded polymorphically.
     */
    private val platformInfoModule: SerializersModule = SerializersModule {
        polymorphic(PlatformInfo::class) {
            subclass(AndroidPlatformInfo.AppModuleInfo::class)
            subclass(AndroidPlatformInfo.LibraryModuleInfo::class)
            subclass(AndroidPlatformInfo.TestModuleInfo::class)
            subclass(AndroidPlatformInfo.AndroidTestSuiteInfo.DeviceTestInfo::class)
            subclass(AndroidPlatformInfo.AndroidTestSuiteInfo.HostTestInfo::class)
            subclass(JvmPlatformInfo.AppModuleInfo::class)
            subclass(JvmPlatformInfo.LibraryModuleInfo::class)
            subclass(JvmPlatformInfo.JvmTestSuiteInfo::class)
        }
    }

    private val json = Json {
        serializersModule = platformInfoModule
        // Keys in the data that the model lacks are skipped rather than failing the decode.
        ignoreUnknownKeys = true
        prettyPrint = true
        encodeDefaults = false
    }

    /**
     * Does not use the Json setup; it opens the project at the path with a new
     * DefaultProblemReporter.
     */
    fun loadProject(projectPath: Path): ProjectModel {
        return IdeApi.create().openProject(projectPath, DefaultProblemReporter())
    }

    @Suppress("UNCHECKED_CAST")
    fun <T : Any> load(dataFile: File, kClass: KClass<T>): T {
        val dataContent = dataFile.readText()
        // The serializer is looked up from the runtime class, so its result is untyped and needs
        // the cast below.
        val serializer = serializer(kClass.java)

        // Marked data resolves its paths against the current working directory
        if (dataContent.startsWith(RELATIVE_TO_USER_DIR_MARKER)) {
            System.setProperty(FileAsStringSerializer.RELATIVE_TO_PROPERTY, System.getProperty("user.dir"))
        }
        try {
            // Unmarked content passes through removePrefix unchanged; marked content must lose the
            // marker, since the marker is not JSON.
            return json.decodeFromString(serializer, dataContent.removePrefix(RELATIVE_TO_USER_DIR_MARKER)) as T
        } finally {
            // Cleared after decoding, even a failed one, so a later load of unmarked data does not
            // inherit this directory.
            System.clearProperty(FileAsStringSerializer.RELATIVE_TO_PROPERTY)
        }
    }
}
