/*
 * Describes the view of a project that plugins get: identity, folders, the parent link and
 * containers for extensions, tasks and targets. It also exposes declared dependencies, test
 * suites, Kotlin and JVM settings and the applied plugins, plus nested value types and a
 * JVM-target parser.
 */
package com.android.tools.lightbuild.internal.api

import java.io.File

/**
 * A project as plugins see it: the root project of a build (its [targetPath] is `""`) or one of
 * its modules (`//path`), with the containers that plugins register extensions, tasks and targets
 * in.
 */
interface Project {
    val name: String
    val targetPath: String
    val type: String
    val group: String
    val unquotedVersion: String
    val projectDir: File
    val buildDir: File
    val parent: Project?
    val extensions: ExtensionContainer
    val tasks: TaskContainer
    val targetManager: TargetManager

    /** Source set name to its declared dependencies, Maven coordinates and module references. */
    val dependencies: Map<String, List<ProjectDependency>>

    /** Test suite name to its suite, as declared under `tests:`. */
    val testSuites: Map<String, TestSuite>
    val kotlinVersion: String
    val jvmTarget: Int

    /** The platform and feature plugins applied to this project, in order. */
    val appliedPlugins: List<Any>

    /** Records build types a plugin declares, so that dependencies lacking one can fall back. */
    fun registerBuildTypeFallbacks(names: Collection<String>)

    data class ProjectDependency(
        val id: String,
        val compile: Boolean,
        val runtime: Boolean,
        val exported: Boolean,
    )

    data class TestSuite(val name: String, val runner: String?)

    /** Named extension objects, such as the `android` or `kotlin` block. */
    interface ExtensionContainer {
        /** Creates an instance of [type] through the constructor that takes [constructorArgs]. */
        fun <T : Any> create(name: String, type: Class<T>, vararg constructorArgs: Any): T

        // The result is untyped, so callers cast it to the type they created it with.
        fun findByName(name: String): Any?
    }

    /** The project's tasks by name. */
    interface TaskContainer {
        /** Registers a plain task, configured by [configure]. */
        fun register(name: String, configure: (Task) -> Unit = TaskContainerRegister2): Task

        /** Creates a task of [type] through its no-argument constructor and configures it. */
        fun <T : Task> register(name: String, type: Class<T>, configure: (T) -> Unit = TaskContainerRegister1): T

        /**
         * Takes the task's plain name, not the qualified name a RegisteredTarget holds.
         */
        fun findByName(name: String): Task?
    }

    companion object {
        /** A JVM target as its release number: `"1.8"` gives 8, `"17"` gives 17. */
        fun parseJvmTarget(value: String): Int {
            // Trims the value, then removes one pair of double quotes, then one pair of single
            // quotes.
            val v = value.trim().removeSurrounding("\"").removeSurrounding("'")
            // `"1.8"` becomes `8`, `1.10` becomes `10` and `17` stays `17`; something like `17.0`
            // is not an integer once the prefix is gone and throws.
            return v.removePrefix("1.").toIntOrNull()
                ?: throw IllegalArgumentException("Invalid JVM target: '$value'")
        }
    }
}
