/*
 * Implements the host's Project model in two ways. The root is read from the project file with
 * built-in Kotlin and JVM defaults. A module is built from a resolved module config, whose own
 * Kotlin settings override the root's. Extensions and tasks live in per-project maps that keep
 * insertion order and reject duplicate names. Modules inherit the root's target manager through
 * the constructor default, so all projects of one root register targets in one place.
 */
package org.melrator.core.model

import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Project
import com.android.tools.lightbuild.internal.api.TargetManager
import com.android.tools.lightbuild.internal.api.Task
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.android.tools.lightbuild.private_.api.DefaultTask
import java.io.File
import org.melrator.cli.api.ResolvedModule
import org.melrator.cli.api.YamlParser
import org.melrator.core.lifecycle.TargetManagerImpl

/**
 * The host's [Project]: the root project read from `project.lightbuild.yaml` ([root]) or a module
 * built from its resolved module file ([module]). Modules share their root's target manager.
 */
class DefaultProject(
    override val name: String,
    override val targetPath: String,
    override val type: String,
    override val group: String,
    version: String,
    override val projectDir: File,
    override val parent: Project?,
    override val kotlinVersion: String,
    override val jvmTarget: Int,
    override val dependencies: Map<String, List<Project.ProjectDependency>> = emptyMap(),
    override val testSuites: Map<String, Project.TestSuite> = emptyMap(),
    override val targetManager: TargetManager = parent?.targetManager ?: TargetManagerImpl(),
) : Project {
    /**
     * Strips one layer of double quotes, then one of single quotes. For example, "'1.2'" becomes
     * '1.2' and then 1.2.
     */
    override val unquotedVersion: String = version.trim().removeSurrounding("\"").removeSurrounding("'")
    /**
     * The build directory is always projectDir/build; nothing here lets it be changed.
     */
    override val buildDir: File = File(projectDir, "build")
    override val appliedPlugins: MutableList<Any> = mutableListOf()
    override val extensions: Project.ExtensionContainer = Extensions()
    override val tasks: Project.TaskContainer = Tasks()

    /** The build types plugins registered fallbacks for, in registration order. */
    val buildTypeFallbacks: MutableSet<String> = linkedSetOf()

    /**
     * Names already present are ignored, so the first registration keeps its place in the order.
     */
    override fun registerBuildTypeFallbacks(names: Collection<String>) {
        buildTypeFallbacks += names
    }

    /**
     * The root has an empty targetPath, so it prints by name, for example "project 't'". Modules
     * print their normalized path.
     */
    override fun toString(): String = "project '${targetPath.ifEmpty { name }}'"

    /**
     * Extension instances are created reflectively and kept by name.
     */
    private inner class Extensions : Project.ExtensionContainer {
        private val byName = linkedMapOf<String, Any>()

        /**
         * Picks the first public constructor whose parameter count matches and whose every
         * argument is an instance of the declared type. For example, DefaultKotlinExtension given
         * one Project argument matches its single constructor. Because Class.isInstance is false
         * for primitive classes, a constructor taking a primitive never matches.
         */
        override fun <T : Any> create(name: String, type: Class<T>, vararg constructorArgs: Any): T {
            // Duplicates fail before anything is constructed.
            require(name !in byName) { "Extension '$name' already exists in ${this@DefaultProject}" }
            val constructor = type.constructors.firstOrNull { c ->
                c.parameterCount == constructorArgs.size &&
                    c.parameterTypes.zip(constructorArgs).all { (p, a) -> p.isInstance(a) }
            } ?: throw IllegalArgumentException("${type.name} has no public constructor for ${constructorArgs.map { it.javaClass.name }}")
            // The instance is stored only after construction succeeds, so a throwing constructor
            // leaves no entry.
            return type.cast(constructor.newInstance(*constructorArgs)).also { byName[name] = it }
        }

        override fun findByName(name: String): Any? = byName[name]
    }

    private inner class Tasks : Project.TaskContainer {
        private val byName = linkedMapOf<String, Task>()

        /**
         * Untyped registration uses a plain DefaultTask.
         */
        override fun register(name: String, configure: (Task) -> Unit): Task =
            add(name, DefaultTask(), configure)

        /**
         * The type needs an accessible no-argument constructor.
         */
        override fun <T : Task> register(name: String, type: Class<T>, configure: (T) -> Unit): T =
            add(name, type.getDeclaredConstructor().newInstance(), configure)

        override fun findByName(name: String): Task? = byName[name]

        private fun <T : Task> add(name: String, task: T, configure: (T) -> Unit): T {
            require(name !in byName) { "Task '$name' is already registered in ${this@DefaultProject}" }
            // The task is stored before configure runs, so configure can find it by name. A
            // configure that throws leaves the task registered.
            byName[name] = task
            configure(task)
            return task
        }
    }

    companion object {
        /**
         * These defaults are used only when the project file gives no Kotlin version or no
         * Java/JVM target.
         */
        private const val DEFAULT_KOTLIN_VERSION = "2.3.20"
        private const val DEFAULT_JVM_TARGET = "17"

        /** The root project of [projectDir], from its `project.lightbuild.yaml`. */
        fun root(projectDir: File, reporter: ProblemReporter): DefaultProject {
            // Schema validation is off here, and the parser's second result is ignored.
            val (config, _) = YamlParser.parseProject(File(projectDir, LumePaths.PROJECT_FILE_NAME), reporter, validateSchema = false)
            val build = config.build
            // The root has empty targetPath, type, group and version. Its name falls back to the
            // folder name, and for the JVM target build.java.version wins over build.jvmTarget.
            return DefaultProject(
                name = config.project.name.ifEmpty { projectDir.name },
                targetPath = "",
                type = "",
                group = "",
                version = "",
                projectDir = projectDir,
                parent = null,
                kotlinVersion = build?.kotlin ?: DEFAULT_KOTLIN_VERSION,
                jvmTarget = Project.parseJvmTarget(build?.java?.version ?: build?.jvmTarget ?: DEFAULT_JVM_TARGET),
            )
        }

        /**
         * A module of [root] from its resolved module: dependencies per source set, test suites with
         * their `runner`, and the module's `kotlin` version and `jvmTarget` over the root's.
         */
        fun module(root: Project, module: ResolvedModule): DefaultProject {
            // The raw map supplies the kotlin and tests sections. A value that isn't a map counts
            // as absent because of the as? casts.
            val raw = module.rawConfig
            val kotlin = raw["kotlin"] as? Map<*, *>
            val tests = raw["tests"] as? Map<*, *>
            // Example: a module with kotlin.version 2.2.0 under a root with java.version "11" gets
            // kotlinVersion "2.2.0" and jvmTarget 11. Each test suite's runner is
            // tests.<suite>.runner as text, or null.
            return DefaultProject(
                name = module.name,
                targetPath = LumePaths.normalizeModuleName(module.name),
                type = module.config.type ?: "",
                group = module.config.group ?: "",
                version = module.config.version ?: "",
                projectDir = module.modulePath.toFile(),
                parent = root,
                kotlinVersion = kotlin?.get("version")?.toString() ?: root.kotlinVersion,
                jvmTarget = kotlin?.get("jvmTarget")?.let { Project.parseJvmTarget(it.toString()) } ?: root.jvmTarget,
                dependencies = YamlParser.extractAllDependencies(module.config, raw).mapValues { (_, deps) ->
                    deps.map { Project.ProjectDependency(it.id, it.compile, it.runtime, it.exported) }
                },
                testSuites = module.config.tests.associate { suite ->
                    suite.name to Project.TestSuite(suite.name, ((tests?.get(suite.name) as? Map<*, *>)?.get("runner"))?.toString())
                },
            )
        }
    }
}
