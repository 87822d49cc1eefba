/*
 * Turns YAML build files into typed module, project and lockfile models, and reports problems
 * through a ProblemReporter with file, line and column. Each parse entry point reads the text and
 * composes a SnakeYAML node tree, which keeps positions. It converts that tree to a plain map with
 * toAny, optionally validates the map against a bundled Draft 7 JSON Schema (using the tree to
 * locate errors), then hands the tree to YamlBinder for binding. Parse, validation and binding
 * failures are reported and answered with a default config plus whatever raw map was built,
 * instead of a thrown exception. It also writes lockfiles back to YAML, flattens declared
 * dependencies per source set, and finds the module directories listed by the project file.
 */
package org.melrator.cli.api

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import com.android.tools.lightbuild.internal.api.util.LumePaths
import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.ObjectMapper
import com.networknt.schema.JsonSchemaFactory
import com.networknt.schema.SchemaLocation
import com.networknt.schema.SchemaValidatorsConfig
import com.networknt.schema.SpecVersion
import com.networknt.schema.ValidationMessage
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import org.melrator.cli.api.dsl.Dependency
import org.melrator.cli.api.dsl.ModuleConfig
import org.melrator.cli.api.dsl.ProjectConfig
import org.melrator.cli.impl.dsl.LumeModuleConfig
import org.melrator.cli.impl.dsl.LumeProjectConfig
import org.melrator.cli.impl.dsl.ProjectInfo
import org.yaml.snakeyaml.DumperOptions
import org.yaml.snakeyaml.LoaderOptions
import org.yaml.snakeyaml.Yaml
import org.yaml.snakeyaml.constructor.SafeConstructor
import org.yaml.snakeyaml.error.MarkedYAMLException
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode
import org.yaml.snakeyaml.nodes.Tag
import org.yaml.snakeyaml.representer.Representer
import java.io.File
import java.io.InputStream
import java.io.StringReader

object YamlParser {

    /**
     * Recursively maps SnakeYAML's loaded objects onto kotlinx JSON elements so kotlinx
     * deserializers can decode YAML. Map keys are stringified through a template, so a key 1
     * becomes "1" and a null key becomes "null". Any type not listed becomes a JSON string of its
     * toString().
     */
    fun Any?.toJsonElement(): JsonElement = when (val value = this) {
        null -> JsonNull
        is Boolean -> JsonPrimitive(value)
        is Number -> JsonPrimitive(value)
        is String -> JsonPrimitive(value)
        is List<*> -> JsonArray(value.map { it.toJsonElement() })
        is Map<*, *> -> JsonObject(
            value.entries.associate { "${it.key}" to it.value.toJsonElement() }
        )
        else -> JsonPrimitive(value.toString())
    }

    /**
     * Each call builds a fresh Yaml, so callers never share an instance; SnakeYAML's Yaml is not
     * safe to share across threads. SafeConstructor limits construction to standard YAML types,
     * and LumeYamlResolver decides which tags scalars receive, which in turn picks the branch
     * taken in toAny.
     */
    fun createSnakeYaml(): Yaml {
        return Yaml(
            SafeConstructor(LoaderOptions()),
            Representer(DumperOptions()),
            DumperOptions(),
            LoaderOptions(),
            LumeYamlResolver()
        )
    }

    /**
     * Used only for valueToTree, which turns the raw map into the Jackson tree that the networknt
     * validator expects.
     */
    private val mapper = ObjectMapper()

    /**
     * A missing file is reported and yields a default LumeModuleConfig with an empty map.
     * Otherwise the whole file is read (readText defaults to UTF-8) and handed to the text
     * overload.
     */
    fun parseModule(file: File, reporter: ProblemReporter, validateSchema: Boolean): Pair<ModuleConfig, Map<String, Any?>> {
        if (!file.exists()) {
            reporter.report("InvalidConfiguration", Severity.ERROR, "Module build file not found: ${file.absolutePath}", location = ProblemLocation(file))
            return LumeModuleConfig() to emptyMap()
        }

        val content = file.readText()
        return parseModule(content, file, reporter, validateSchema)
    }

    fun parseModule(text: String, file: File, reporter: ProblemReporter, validateSchema: Boolean): Pair<ModuleConfig, Map<String, Any?>> {
        // Whitespace-only text counts as blank and is reported the same way as an empty file.
        if (text.isBlank()) {
            reporter.report("InvalidConfiguration", Severity.ERROR, "Module build file is empty: ${file.absolutePath}", location = ProblemLocation(file))
            return LumeModuleConfig() to emptyMap()
        }

        val rootNode = try {
            // compose builds nodes with start marks but no objects. It returns null when the
            // stream holds no document, for example only comments, and that case returns defaults
            // without any report.
            createSnakeYaml().compose(StringReader(text)) ?: return LumeModuleConfig() to emptyMap()
        } catch (e: Exception) {
            // Syntax errors land here, and createLocation turns the exception into a line and
            // column.
            reportError(reporter, file, e)
            return LumeModuleConfig() to emptyMap()
        }

        @Suppress("UNCHECKED_CAST")
        val rawMap: Map<String, Any?> = try {
            // A root that is not a mapping, such as a top-level list or scalar, gives an empty map
            // rather than failing.
            rootNode.toAny() as? Map<String, Any?> ?: emptyMap()
        } catch (e: Exception) {
            emptyMap()
        }

        if (validateSchema) {
            // The schema errors have already been reported by this point. The raw map is still
            // returned, so callers see what was written, but the typed config is the default.
            if (!validateModule(rootNode, rawMap, file, text, reporter)) {
                return LumeModuleConfig() to rawMap
            }
        }

        return try {
            parseLumeModuleConfig(rootNode, reporter, file)
        } catch (e: Exception) {
            // Binding exceptions fall back to the root node's position when the exception carries
            // no usable location.
            reportError(reporter, file, e, "Failed to decode module config: ", fallbackNode = rootNode)
            LumeModuleConfig()
        }.let { it to rawMap }
    }

    /**
     * Entry point for callers that already hold a composed node tree. It derives the raw map
     * exactly as parseModule does before validating.
     */
    fun validateModule(node: Node, file: File, text: String, reporter: ProblemReporter): Boolean {
        @Suppress("UNCHECKED_CAST")
        val rawMap = try {
            node.toAny() as? Map<String, Any?> ?: emptyMap<String, Any?>()
        } catch (e: Exception) {
            emptyMap<String, Any?>()
        }
        return validateModule(node, rawMap, file, text, reporter)
    }

    /**
     * Picks one schema definition from platform and type. For example, platform android with type
     * library validates against #/definitions/android-lib. Platform jvm with type test matches no
     * case and goes to validation-router, as do missing or non-string values.
     */
    private fun validateModule(node: Node, rawMap: Map<String, Any?>, file: File, text: String, reporter: ProblemReporter): Boolean {
        val platform = rawMap["platform"] as? String

        val type = rawMap["type"] as? String

        val definitionName = when {
            platform == "android" && type == "application" -> "android-app"
            platform == "android" && type == "library" -> "android-lib"
            platform == "android" && type == "test" -> "android-test"
            platform == "jvm" && (type == "application" || type == "library") -> "jvm"
            else -> "validation-router"
        }

        // The schema ships on the classpath. If it is absent, error() throws
        // IllegalStateException, so this is not reported as a user problem.
        val schemaUrl = YamlParser::class.java.classLoader.getResource("lightbuild.yaml.schema.json")
            ?: error("Internal error: broken lume distro: no schema present: lightbuild.yaml.schema.json")

        val jsonRaw: JsonNode = mapper.valueToTree(rawMap)

        val factory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V7)
        // With errorMessageKeyword set, schema entries can supply their own message text through
        // an "errorMessage" keyword.
        val config = SchemaValidatorsConfig.builder().errorMessageKeyword("errorMessage").build()
        // The fragment points the validator at the single chosen definition inside the bundled
        // schema document.
        val schema = factory.getSchema(SchemaLocation.of("$schemaUrl#/definitions/$definitionName"), config)
        val assertions = schema.validate(jsonRaw)
        // Any message at all fails validation. Every message is reported before false is returned.
        if (assertions.isNotEmpty()) {
            reportSchemaErrors(assertions, node, file, text, reporter)
            return false
        }
        return true
    }

    /**
     * Maps each validator message to a position. The message's instance location is resolved to a
     * YAML node through findNodeByPath, and a path that resolves to nothing falls back to the root
     * node.
     */
    private fun reportSchemaErrors(
        assertions: Set<ValidationMessage>,
        node: Node,
        file: File,
        text: String,
        reporter: ProblemReporter
    ) {
        for (msg in assertions) {
            val path = msg.instanceLocation.toString()
            val targetNode = findNodeByPath(node, path) ?: node

            // removePrefix strips a leading "$: " only when it is present; other messages pass
            // through unchanged.
            val messageText = msg.message.removePrefix("$: ")
            // True for the root path or a single-segment path. For example, "/platform" and
            // "$.type" are true, while "/deps/maven" and "$.a.b" are false.
            val isRootMissingError = when {
                path.isEmpty() || path == "#" || path == "/" || path == "$" -> true
                path.startsWith("/") && "/" !in path.substring(1) -> true
                path.startsWith("$.") && "." !in path.substring(2) -> true
                else -> false
            }
            // Missing top-level properties are reported at the end of the file
            val location = if (isRootMissingError && (messageText.contains("required") || messageText.contains("missing") || messageText.contains("not found"))) {
                val lines = text.lines()
                val lastLine = lines.lastOrNull()
                ProblemLocation(
                    file = file,
                    startLine = lines.size,
                    startColumn = (lastLine?.length ?: 0) + 1
                )
            } else {
                // SnakeYAML marks are zero-based, hence the +1 on both line and column.
                ProblemLocation(
                    file = file,
                    startLine = targetNode.startMark.line + 1,
                    startColumn = targetNode.startMark.column + 1
                )
            }

            reporter.report(
                id = "IdeModelError",
                severity = Severity.ERROR,
                message = messageText,
                location = location
            )
        }
    }

    /**
     * Mirrors the module path. Note that this overload takes reporter second, while the text
     * overload takes it last, so positional calls differ between them.
     */
    fun parseProject(
        file: File,
        reporter: ProblemReporter,
        schemaOverride: InputStream? = null,
        validateSchema: Boolean,
    ): Pair<ProjectConfig, Map<String, Any?>> {
        val fallback = LumeProjectConfig(ProjectInfo(""))
        if (!file.exists()) {
            reporter.report("InvalidConfiguration", Severity.ERROR, "Project configuration file not found: ${file.absolutePath}", location = ProblemLocation(file))
            return fallback to emptyMap()
        }

        val content = file.readText()
        return parseProject(content, file, schemaOverride, validateSchema, reporter)
    }

    fun parseProject(
        text: String,
        file: File,
        schemaOverride: InputStream? = null,
        validateSchema: Boolean,
        reporter: ProblemReporter
    ): Pair<ProjectConfig, Map<String, Any?>> {
        // The fallback is built from ProjectInfo(""), and it is what every failure branch below
        // returns.
        val fallback = LumeProjectConfig(ProjectInfo(""))
        if (text.isBlank()) {
            reporter.report("InvalidConfiguration", Severity.ERROR, "Project configuration file is empty: ${file.absolutePath}", location = ProblemLocation(file))
            return fallback to emptyMap()
        }

        val rootNode = try {
            createSnakeYaml().compose(StringReader(text)) ?: return fallback to emptyMap()
        } catch (e: Exception) {
            reportError(reporter, file, e)
            return fallback to emptyMap()
        }

        @Suppress("UNCHECKED_CAST")
        val rawMap: Map<String, Any?> = try {
            rootNode.toAny() as? Map<String, Any?> ?: emptyMap<String, Any?>()
        } catch (e: Exception) {
            emptyMap<String, Any?>()
        }

        if (validateSchema) {
            // A non-null schemaOverride replaces the bundled project schema. Unlike modules, the
            // whole schema document is applied with no definition fragment.
            val inputStream = schemaOverride ?: javaClass.classLoader.getResourceAsStream("project.lightbuild.yaml.schema.json")
                ?: error("Internal error: broken lume distro: no schema present")

            val jsonRaw: JsonNode = mapper.valueToTree(rawMap)
            val factory = JsonSchemaFactory.getInstance(SpecVersion.VersionFlag.V7)
            val config = SchemaValidatorsConfig.builder().errorMessageKeyword("errorMessage").build()
            val schema = factory.getSchema(inputStream, config)
            val assertions = schema.validate(jsonRaw)
            if (assertions.isNotEmpty()) {
                reportSchemaErrors(assertions, rootNode, file, text, reporter)
                // As with modules, failed validation yields the fallback config but still returns
                // the raw map.
                return fallback to rawMap
            }
        }

        return try {
            parseLumeProjectConfig(rootNode, reporter, file)
        } catch (e: Exception) {
            reportError(reporter, file, e, "Failed to decode project config: ", fallbackNode = rootNode)
            fallback
        }.let { it to rawMap }
    }

    /**
     * Has no reporter, so every failure silently becomes an empty map. It uses load rather than
     * compose, so values come from SafeConstructor rather than toAny; a YAML null stays null here
     * instead of becoming "".
     */
    fun parseGeneric(file: File): Map<String, Any?> {
        if (!file.exists()) return emptyMap()

        val content = file.readText()
        if (content.isBlank()) return emptyMap()

        @Suppress("UNCHECKED_CAST")
        return try {
            createSnakeYaml().load<Any?>(content) as? Map<String, Any?> ?: emptyMap()
        } catch (e: Exception) {
            emptyMap()
        }
    }


    /**
     * Returns null for a missing file, blank text, or a stream with no document. Parse or binding
     * exceptions become a WARNING only when a reporter is given; otherwise they are dropped.
     */
    fun parseLockfile(file: File, reporter: ProblemReporter? = null): ModuleLock? {
        if (!file.exists()) return null
        val text = file.readText()
        if (text.isBlank()) return null

        return try {
            val rootNode = createSnakeYaml().compose(StringReader(text))
            rootNode?.let { parseModuleLock(it, reporter, file) }
        } catch (e: Exception) {
            reporter?.report(
                id = "LockfileError",
                severity = Severity.WARNING,
                message = "Failed to parse resolved.deps: ${e.message}",
                cause = e,
                location = ProblemLocation(file)
            )
            null
        }
    }

    /**
     * Writes the header comment lines followed by the YAML dump. A lock with no source sets and no
     * dependencies gets fixed text using flow-style {} and [] instead of a dump.
     */
    fun serializeLockfile(lock: ModuleLock): String {
        val header = """
            # This file is automatically generated by Lightbuild.
            # This file should be checked into version control.
        """.trimIndent()

        if (lock.sourceSets.isEmpty() && lock.dependencies.isEmpty()) {
            return header + "\nsourceSets: {}\ndependencies: []\n"
        }

        // BLOCK puts nested collections on their own indented lines; PLAIN asks for unquoted
        // scalars.
        val options = DumperOptions().apply {
            defaultFlowStyle = DumperOptions.FlowStyle.BLOCK
            defaultScalarStyle = DumperOptions.ScalarStyle.PLAIN
            isPrettyFlow = true
        }
        val yaml = Yaml(options)

        val map = mutableMapOf<String, Any>()

        val ssMap = mutableMapOf<String, Any>()
        for ((name, deps) in lock.sourceSets) {
            ssMap[name] = deps.map { dep ->
                val id = dep.id ?: dep.module.orEmpty()
                // The flag pair PRIVATE compile plus PUBLIC runtime is written as just the id
                // string. Any other pair becomes a one-key map from id to only the flags that
                // differ. For example, PUBLIC compile with PUBLIC runtime gives id → {compile:
                // PUBLIC's toString()}.
                if (dep.compileFlag == LockCompileFlag.PRIVATE && dep.runtimeFlag == LockRuntimeFlag.PUBLIC) {
                    id
                } else {
                    mutableMapOf<String, String>().apply {
                        if (dep.compileFlag != LockCompileFlag.PRIVATE) {
                            this["compile"] = dep.compileFlag.toString()
                        }
                        if (dep.runtimeFlag != LockRuntimeFlag.PUBLIC) {
                            this["runtime"] = dep.runtimeFlag.toString()
                        }
                    }.let {
                        mapOf(id to it)
                    }
                }
            }
        }
        map["sourceSets"] = ssMap

        // mutableMapOf keeps insertion order, so keys are dumped as id, requestedVersion,
        // resolvedVersion, artifacts, then the flags. Optional fields appear only when non-null,
        // the booleans only when true, and transitiveDependencies only when non-empty.
        val depsList = lock.dependencies.map { dep ->
            val depMap = mutableMapOf<String, Any>()
            depMap["id"] = dep.id
            if (dep.requestedVersion != null) depMap["requestedVersion"] = dep.requestedVersion
            if (dep.resolvedVersion != null) depMap["resolvedVersion"] = dep.resolvedVersion

            if (dep.artifacts.isNotEmpty()) {
                val artMap = mutableMapOf<String, Any>()
                // Artifacts are keyed by their type. url, sha256 and cachePath are always written,
                // while extracted is written only when it is non-null.
                for ((type, art) in dep.artifacts) {
                    val artInner = mutableMapOf<String, Any>()
                    artInner["url"] = art.url
                    artInner["sha256"] = art.sha256
                    artInner["cachePath"] = art.cachePath
                    if (art.extracted != null) artInner["extracted"] = art.extracted
                    artMap[type] = artInner
                }
                depMap["artifacts"] = artMap
            }

            if (dep.isPlatform) depMap["isPlatform"] = true
            if (dep.isConstraintOnly) depMap["isConstraintOnly"] = true
            if (dep.transitiveDependencies.isNotEmpty()) {
                depMap["transitiveDependencies"] = dep.transitiveDependencies
            }
            depMap
        }
        // Both branches set dependencies, so the key is always present even when the list is
        // empty.
        if (depsList.isNotEmpty()) {
            map["dependencies"] = depsList
        } else {
            map["dependencies"] = emptyList<Any>()
        }

        val dumpedYaml = yaml.dump(map)
        return "$header\n" + dumpedYaml
    }

    /**
     * Keeps only Maven dependencies. Each non-main source set gets main's Maven deps followed by
     * its own, de-duplicated by id with the first occurrence kept, so main's entry wins. For
     * example, main [a, b] and test [b', c] give test [a, b, c], where b is main's copy. The main
     * key is always present, as an empty list when main has no dependencies.
     */
    fun getExternalDependenciesForSourceSets(dependencies: Map<String, List<RawDependency>>): Map<String, List<RawDependency>> {
        val result = mutableMapOf<String, List<RawDependency>>()
        val mainDeps = dependencies["main"] ?: emptyList()
        val externalMainDeps = mainDeps.filterIsInstance<RawMavenDependency>()
        result["main"] = externalMainDeps.toMutableList()

        for (sourceSet in dependencies.keys.filter { it != "main" }) {
            val suiteDeps = dependencies[sourceSet] ?: emptyList()
            val externalSuiteDeps = suiteDeps.filterIsInstance<RawMavenDependency>()
            val cumulative = (externalMainDeps + externalSuiteDeps).distinctBy { it.id }
            result[sourceSet] = cumulative.toMutableList()
        }
        return result
    }

    /**
     * Groups declared dependencies by source set: top-level dependencies go under main, and each
     * test suite's go under the suite's name. Suites do not inherit main here. A source set only
     * gets a key once something is added to it.
     */
    fun extractAllDependencies(modConfig: ModuleConfig, rawMap: Map<String, Any?>): Map<String, List<RawDependency>> {
        val allDeps = mutableMapOf<String, MutableList<RawDependency>>()

        // The same id in the same source set merges by OR-ing the flags and keeps the existing
        // entry's class, even when a Maven dependency and a module dependency share an id. For
        // example, compile=true/runtime=false merged with compile=false/runtime=true gives both
        // true.
        fun addDep(sourceSet: String, dep: RawDependency) {
            val list = allDeps.getOrPut(sourceSet) { mutableListOf() }
            val existing = list.firstOrNull { it.id == dep.id }
            if (existing == null) {
                list.add(dep)
            } else {
                val newCompile = existing.compile || dep.compile
                val newRuntime = existing.runtime || dep.runtime
                val newExported = existing.exported || dep.exported
                val mergedDep = when (existing) {
                    is RawMavenDependency -> existing.copy(
                        compile = newCompile,
                        runtime = newRuntime,
                        exported = newExported,
                    )
                    is RawModuleDependency -> existing.copy(
                        compile = newCompile,
                        runtime = newRuntime,
                        exported = newExported,
                    )
                }
                // Removing the old entry and re-adding the merged one moves that dependency to the
                // end of the list.
                list.remove(existing)
                list.add(mergedDep)
            }
        }

        modConfig.dependencies?.let { deps ->
            deps.maven.forEach { node -> addDep("main", toRawMavenDependency(node)) }
            deps.module.forEach { node -> addDep("main", toRawModuleDependency(node)) }
        }
        modConfig.tests.forEach { suite ->
            suite.dependencies?.let { deps ->
                deps.maven.forEach { node -> addDep(suite.name, toRawMavenDependency(node)) }
                deps.module.forEach { node -> addDep(suite.name, toRawModuleDependency(node)) }
            }
        }

        return allDeps.mapValues { it.value.toList() }
    }

    private fun toRawMavenDependency(node: Dependency): RawMavenDependency = toRawDependency(node) { id, compile, runtime, exported ->
        RawMavenDependency(id = id, compile = compile, runtime = runtime, exported = exported)
    }

    private fun toRawModuleDependency(node: Dependency): RawModuleDependency = toRawDependency(node) { id, compile, runtime, exported ->
        RawModuleDependency(id = id, compile = compile, runtime = runtime, exported = exported)
    }

    /**
     * A test-fixtures dependency gets a wrapped id, so "g:a" becomes "testFixtures(g:a)" and stays
     * distinct from a plain dependency on "g:a" in addDep. compile and runtime are true unless
     * their flag is OFF, and exported is true only for a PUBLIC compile flag.
     */
    private fun <T : RawDependency> toRawDependency(
        node: Dependency,
        constructor: (id: String, compile: Boolean, runtime: Boolean, exported: Boolean) -> T,
    ): T {
        val baseId = node.id
        val id = if (node.type == "test-fixtures") {
            "testFixtures($baseId)"
        } else {
            baseId
        }
        return constructor(
            id,
            node.compileFlag != Dependency.CompileFlag.OFF,
            node.runtimeFlag != Dependency.RuntimeFlag.OFF,
            node.compileFlag == Dependency.CompileFlag.PUBLIC
        )
    }


    /**
     * Only project.lightbuild.yaml drives discovery, and it is parsed without schema validation. A
     * root lightbuild.yaml next to it is reported, but discovery continues. A root lightbuild.yaml
     * without it is reported and yields an empty list. With neither file present, the result is
     * empty and nothing is reported.
     */
    fun discoverModuleDirs(projectDir: File, reporter: ProblemReporter): List<File> {
        val result = mutableListOf<File>()
        val projectFile = File(projectDir, "project.lightbuild.yaml")
        val lightbuildFile = File(projectDir, "lightbuild.yaml")

        if (projectFile.exists()) {
            if (lightbuildFile.exists()) {
                reporter.report(
                    id = "InvalidConfiguration",
                    severity = Severity.ERROR,
                    message = "Top-level module file 'lightbuild.yaml' is not allowed in the project root directory alongside 'project.lightbuild.yaml'.",
                    location = ProblemLocation(lightbuildFile)
                )
            }

            val (projectConfig, _) = parseProject(projectFile, reporter, null, false)
            for (moduleRelPath in projectConfig.modules) {
                // Each listed path is converted with LumePaths.toFileSystemPath and resolved
                // against the project directory. It is kept only if the directory exists and holds
                // a lightbuild.yaml; otherwise a report is made at the project file.
                val moduleDir = File(projectDir, LumePaths.toFileSystemPath(moduleRelPath))
                if (moduleDir.exists()) {
                    if (File(moduleDir, "lightbuild.yaml").exists()) {
                        result.add(moduleDir)
                    } else {
                        reporter.report(
                            id = "InvalidConfiguration",
                            severity = Severity.ERROR,
                            message = "Module build file not found: ${File(moduleDir, "lightbuild.yaml").absolutePath}",
                            location = ProblemLocation(projectFile)
                        )
                    }
                } else {
                    reporter.report(
                        id = "InvalidConfiguration",
                        severity = Severity.ERROR,
                        message = "Module directory not present: ${moduleDir.absolutePath}",
                        location = ProblemLocation(projectFile)
                    )
                }
            }
        } else if (lightbuildFile.exists()) {
            reporter.report(
                id = "InvalidConfiguration",
                severity = Severity.ERROR,
                message = "Top-level module file 'lightbuild.yaml' found, but 'project.lightbuild.yaml' is missing. All Lightbuild projects must have a 'project.lightbuild.yaml' in the root directory.",
                location = ProblemLocation(lightbuildFile)
            )
        }
        // distinct drops entries listed twice. File equality compares path strings, so two
        // spellings of the same directory both survive.
        return result.distinct()
    }

    fun findNodeByPath(root: Node?, path: String): Node? {
        return YamlBinder.findNodeByPath(root, path)
    }

    /**
     * Scalars are converted according to their resolved tag. Null becomes "", and an INT or FLOAT
     * text that does not fit, such as "99999999999" for Int, stays a String. Non-scalar keys
     * become "". With duplicate keys, associate keeps the last value. Node kinds not handled here
     * also become "".
     */
    internal fun Node.toAny(): Any {
        return when (val node = this) {
            is ScalarNode -> {
                when (node.tag) {
                    Tag.NULL -> ""
                    Tag.BOOL -> node.value.toBoolean()
                    Tag.INT -> node.value.toIntOrNull() ?: node.value
                    Tag.FLOAT -> node.value.toDoubleOrNull() ?: node.value
                    else -> node.value
                }
            }
            is SequenceNode -> node.value.map { it.toAny() }
            is MappingNode -> {
                node.value.associate { tuple ->
                    val keyNode = tuple.keyNode
                    val key = (keyNode as? ScalarNode)?.value ?: ""
                    key to tuple.valueNode.toAny()
                }
            }
            else -> ""
        }
    }


    /**
     * Shared decoders: yaml skips unknown keys, while strictYaml rejects them during decoding.
     */
    val yaml = SnakeYamlSerializer(ignoreUnknownKeys = true)
    val strictYaml = SnakeYamlSerializer(ignoreUnknownKeys = false)

    /**
     * RawMavenDependency and RawModuleDependency have the same fields, and the class alone tells
     * them apart. By default, compile and runtime are true and exported is false.
     */
    data class RawMavenDependency(
        override val id: String,
        override val compile: Boolean = true,
        override val runtime: Boolean = true,
        override val exported: Boolean = false,
    ) : RawDependency

    data class RawModuleDependency(
        override val id: String,
        override val compile: Boolean = true,
        override val runtime: Boolean = true,
        override val exported: Boolean = false,
    ) : RawDependency

    /**
     * Being sealed makes the when in addDep exhaustive over the two implementations.
     */
    sealed interface RawDependency {
        val id: String
        val compile: Boolean
        val runtime: Boolean
        val exported: Boolean
    }

    /**
     * Decodes YAML with kotlinx serializers by going from loaded objects to a JsonElement and then
     * decoding. coerceInputValues makes a null for a non-null property with a default, or an
     * unknown enum value, use the default instead of failing.
     */
    class SnakeYamlSerializer(private val ignoreUnknownKeys: Boolean) {
        private val jsonDecoder = Json {
            ignoreUnknownKeys = this@SnakeYamlSerializer.ignoreUnknownKeys
            coerceInputValues = true
        }

        fun <T> decodeFromString(deserializer: KSerializer<T>, text: String): T {
            // A document that loads as null, such as empty or comment-only text, throws
            // IllegalArgumentException here.
            val yamlMap = createSnakeYaml().load<Any?>(text)
                ?: throw IllegalArgumentException("Empty or invalid YAML document")
            val jsonElement = yamlMap.toJsonElement()
            return jsonDecoder.decodeFromJsonElement(deserializer, jsonElement)
        }
    }

    internal fun reportError(
        reporter: ProblemReporter,
        file: File,
        e: Exception,
        messagePrefix: String = "YAML error: ",
        fallbackNode: Node? = null
    ) {
        val location = createLocation(e, file, fallbackNode)
        reporter.report(
            id = "IdeModelError",
            severity = Severity.ERROR,
            message = "$messagePrefix${e.message}",
            cause = e,
            location = location
        )
    }

    fun createLocation(e: Exception, file: File, fallbackNode: Node? = null): ProblemLocation {
        if (e is MarkedYAMLException) {
            return ProblemLocation(file, e.problemMark.line + 1, e.problemMark.column + 1)
        }
        val msg = e.message ?: ""
        val regex = "line (\\d+), column (\\d+)".toRegex()
        val matchResult = regex.find(msg)
        if (matchResult != null) {
            val line = matchResult.groupValues[1].toInt()
            val column = matchResult.groupValues[2].toInt()
            return ProblemLocation(file, line, column)
        }
        if (fallbackNode != null) {
            return ProblemLocation(file, fallbackNode.startMark.line + 1, fallbackNode.startMark.column + 1)
        }
        return ProblemLocation(file)
    }


    /**
     * Forwards unchanged to YamlBinder; each parse method below it forwards the same way.
     */
    fun parseLumeModuleConfig(rootNode: Node, reporter: ProblemReporter, file: File): LumeModuleConfig {
        return YamlBinder.parseLumeModuleConfig(rootNode, reporter, file)
    }

    fun parseDependenciesConfig(node: Node, reporter: ProblemReporter, file: File): org.melrator.cli.impl.dsl.DependenciesConfig {
        return YamlBinder.parseDependenciesConfig(node, reporter, file)
    }

    fun parseDependency(node: Node, type: String, reporter: ProblemReporter, file: File): Dependency? {
        return YamlBinder.parseDependency(node, type, reporter, file)
    }

    fun parseCompileFlag(value: String, node: Node, reporter: ProblemReporter, file: File): Dependency.CompileFlag {
        return YamlBinder.parseCompileFlag(value, node, reporter, file)
    }

    fun parseRuntimeFlag(value: String, node: Node, reporter: ProblemReporter, file: File): Dependency.RuntimeFlag {
        return YamlBinder.parseRuntimeFlag(value, node, reporter, file)
    }

    fun parseLumeProjectConfig(rootNode: Node, reporter: ProblemReporter, file: File): LumeProjectConfig {
        return YamlBinder.parseLumeProjectConfig(rootNode, reporter, file)
    }

    fun parseProjectInfo(node: Node?, reporter: ProblemReporter, file: File): ProjectInfo {
        return YamlBinder.parseProjectInfo(node, reporter, file)
    }

    fun parseModuleLock(rootNode: Node, reporter: ProblemReporter?, file: File): ModuleLock {
        return YamlBinder.parseModuleLock(rootNode, reporter, file)
    }

    fun parseDependencyRef(node: Node): DependencyRef? {
        return YamlBinder.parseDependencyRef(node)
    }

    fun parseLockCompileFlag(value: String): LockCompileFlag {
        return YamlBinder.parseLockCompileFlag(value)
    }

    fun parseLockRuntimeFlag(value: String): LockRuntimeFlag {
        return YamlBinder.parseLockRuntimeFlag(value)
    }
}
