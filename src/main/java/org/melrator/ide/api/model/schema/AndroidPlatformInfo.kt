/*
 * Describes the Android modules and test suites of a project as a sealed, serializable family of
 * records that can be sent or stored as a polymorphic value of PlatformInfo. Each variant's
 * SerialName string becomes its type discriminator, and File fields are written as strings through
 * FileAsStringSerializer. The library and test variants hide their full constructors, so callers
 * pass a module root and build details while the public constructor derives the stored source set
 * and paths.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
sealed interface AndroidPlatformInfo : PlatformInfo {
    /**
     * Because debuggable has a default, input without that field decodes as false.
     */
    @SerialName("androidAppModuleInfo")
    @Serializable
    class AppModuleInfo(
        val applicationId: String,
        @Serializable(FileAsStringSerializer::class) val root: File,
        @Serializable(FileAsStringSerializer::class) val assets: File,
        @Serializable(FileAsStringSerializer::class) val apkPath: File,
        override val targetName: String,
        val debuggable: Boolean = false,
        val sdkTargetHashString: String,
    ) : AndroidPlatformInfo

    /**
     * The private primary constructor holds exactly the fields that are serialized; it is used
     * when decoding and by the public constructor below.
     */
    @SerialName("androidLibraryModuleInfo")
    @Serializable
    class LibraryModuleInfo private constructor(
        val namespace: String,
        val sources: AndroidSources,
        @Serializable(FileAsStringSerializer::class) val aarPath: File,
        override val targetName: String,
    ) : AndroidPlatformInfo {
        /**
         * Paths are derived from root, for example root /p/lib with the default name "main" gives
         * a source folder of /p/lib/src/main and aarPath /p/lib/build/out/lib.aar.
         */
        constructor(
            namespace: String,
            classesDirs: List<File>,
            sdkTargetHashString: String,
            root: File,
            targetName: String,
            name: String = "main",
        ) : this(
            namespace = namespace,
            sources = AndroidSources(
                name = name,
                classesDirs,
                sdkTargetHashString,
                folder = root.resolve("src").resolve(name),
            ),
            aarPath = root.resolve("build/out/lib.aar"),
            targetName = targetName,
        )
    }

    /**
     * Unlike LibraryModuleInfo, the module name is kept as its own field and no artifact path is
     * recorded.
     */
    @SerialName("androidTestModuleInfo")
    @Serializable
    class TestModuleInfo private constructor(
        val name: String,
        val testApplicationId: String,
        val sources: AndroidSources,
        override val targetName: String,
    ) : AndroidPlatformInfo {
        /**
         * The source set is built by AndroidSources.forTest from the suite name, classes
         * directories, SDK target string and root.
         */
        constructor(
            name: String,
            classesDirs: List<File>,
            testApplicationId: String,
            sdkTargetHashString: String,
            root: File,
            targetName: String
        ) : this(
            name = name,
            testApplicationId = testApplicationId,
            sources = AndroidSources.forTest(name, classesDirs, sdkTargetHashString, root),
            targetName = targetName,
        )
    }

    /**
     * Groups the test-suite variants so code can read sources without knowing which concrete
     * variant it holds.
     */
    @Serializable
    sealed interface AndroidTestSuiteInfo : AndroidPlatformInfo {
        val sources: AndroidSources

        /**
         * Carries testApplicationId, which HostTestInfo lacks.
         */
        @SerialName("androidDeviceTestInfo")
        @Serializable
        class DeviceTestInfo private constructor(
            val name: String,
            val testApplicationId: String,
            override val sources: AndroidSources,
            override val targetName: String,
        ) : AndroidTestSuiteInfo {
            constructor(
                name: String,
                classesDirs: List<File>,
                testApplicationId: String,
                sdkTargetHashString: String,
                root: File,
                targetName: String
            ) : this(
                name = name,
                testApplicationId = testApplicationId,
                sources = AndroidSources.forTest(name, classesDirs, sdkTargetHashString, root),
                targetName = targetName,
            )
        }

        @SerialName("androidHostTestInfo")
        @Serializable
        class HostTestInfo private constructor(
            val name: String,
            override val sources: AndroidSources,
            override val targetName: String,
        ) : AndroidTestSuiteInfo {
            /**
             * Takes the same inputs as DeviceTestInfo's public constructor except
             * testApplicationId.
             */
            constructor(
                name: String,
                classesDirs: List<File>,
                sdkTargetHashString: String,
                root: File,
                targetName: String
            ) : this(
                name = name,
                sources = AndroidSources.forTest(name, classesDirs, sdkTargetHashString, root),
                targetName = targetName,
            )
        }
    }
}
