/*
 * Describes JVM targets as a sealed, serializable family of an app module, a library module and a
 * test suite, each with its own SerialName so it can be told apart when decoded. Primary
 * constructors are private, so other code builds each variant through a secondary constructor that
 * derives paths and JavaSources from a root directory.
 */
package org.melrator.ide.api.model.schema

import java.io.File
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("jvmPlatformInfo")
sealed interface JvmPlatformInfo : PlatformInfo {

    @Serializable
    @SerialName("jvmAppModuleInfo")
    class AppModuleInfo private constructor(
        val packageName: String,
        val mainClass: String,
        @Serializable(with = FileAsStringSerializer::class)
        val jarPath: File,
        val sources: JavaSources,
        override val targetName: String
    ) : JvmPlatformInfo {
        /**
         * The source set is always named main; with root /p the jar resolves to
         * /p/build/out/app.jar.
         */
        constructor(packageName: String, mainClass: String, root: File, targetName: String) : this(
            packageName = packageName,
            mainClass = mainClass,
            jarPath = root.resolve("build/out/app.jar"),
            sources = JavaSources("main", root),
            targetName = targetName
        )
    }

    @Serializable
    @SerialName("jvmLibraryModuleInfo")
    class LibraryModuleInfo private constructor(
        val name: String = "main",
        @Serializable(with = FileAsStringSerializer::class)
        val jarPath: File,
        val sources: JavaSources,
        override val targetName: String
    ) : JvmPlatformInfo {
        /**
         * The name also labels JavaSources; the jar goes to build/out/lib.jar under root.
         */
        constructor(name: String = "main", root: File, targetName: String) : this(
            name = name,
            jarPath = root.resolve("build/out/lib.jar"),
            sources = JavaSources(name, root),
            targetName = targetName
        )
    }

    @Serializable
    @SerialName("jvmTestSuiteInfo")
    class JvmTestSuiteInfo private constructor(
        val name: String,
        override val targetName: String,
        val sources: JavaSources
    ) : JvmPlatformInfo {
        /**
         * Test suites keep no jar path, only sources named after the suite.
         */
        constructor(name: String, root: File, targetName: String) : this(
            name = name,
            targetName = targetName,
            sources = JavaSources(name, root)
        )
    }
}
