/*
 * Turns SnakeYAML node trees into typed configuration objects for modules, projects and lock
 * files, reporting problems to a ProblemReporter instead of throwing. Every parser looks up keys
 * through findNodeByPath, a JSON Pointer walker that returns null for any missing or mistyped
 * step, so absent keys and wrong node kinds are treated alike. The module and project parsers
 * check allowed values and combinations, report each mismatch, and still build and return their
 * result. The module and lock parsers pass nested nodes down to parseDependenciesConfig,
 * parseDependency or parseDependencyRef for each list item. Lock parsing reports nothing: unknown
 * shapes are skipped and unknown flags fall back to defaults.
 */
package org.melrator.cli.api

import com.android.tools.lightbuild.internal.api.ProblemReporter
import java.io.File
import java.util.Locale
import org.melrator.cli.api.dsl.Dependency
import org.melrator.cli.impl.dsl.BuildInfo
import org.melrator.cli.impl.dsl.DependenciesConfig
import org.melrator.cli.impl.dsl.DslValidationUtils
import org.melrator.cli.impl.dsl.JavaInfo
import org.melrator.cli.impl.dsl.KotlinInfo
import org.melrator.cli.impl.dsl.LumeInfo
import org.melrator.cli.impl.dsl.LumeModuleConfig
import org.melrator.cli.impl.dsl.LumeProjectConfig
import org.melrator.cli.impl.dsl.LumeTestSuiteConfig
import org.melrator.cli.impl.dsl.MavenDependency
import org.melrator.cli.impl.dsl.ModuleDependency
import org.melrator.cli.impl.dsl.ProjectInfo
import org.melrator.cli.impl.dsl.Repositories
import org.yaml.snakeyaml.nodes.MappingNode
import org.yaml.snakeyaml.nodes.Node
import org.yaml.snakeyaml.nodes.NodeTuple
import org.yaml.snakeyaml.nodes.ScalarNode
import org.yaml.snakeyaml.nodes.SequenceNode

/**
 * A utility object to unmarshal YAML nodes (from SnakeYAML) into typed DSL configuration classes.
 *
 * This uses a [ProblemReporter] to collect validation issues rather than throwing exceptions.
 */
object YamlBinder {

    /**
     * Navigates a YAML AST Node using a JSON Pointer path (RFC 6901).
     * e.g. "#/project/name" or "/dependencies/maven/0"
     */
    fun findNodeByPath(root: Node?, path: String): Node? {
        // A null root is accepted so callers can chain lookups on results that may be null, such
        // as the optional javaNode or lightbuildNode, without checking first.
        if (root == null) return null

        // Remove leading '#' if present (JSON Pointer fragment id)
        val cleanPath = path.removePrefix("#")
        // Both the empty pointer and a lone slash resolve to the root, so "#" and "#/" return root
        // unchanged.
        if (cleanPath == "" || cleanPath == "/") return root

        // All leading slashes are trimmed, so "group", "/group" and "#/group" are equivalent.
        // "#/dependencies/maven/0" gives the segments dependencies, maven and 0. Unescaping
        // replaces ~1 before ~0, as JSON Pointer requires: "~01" becomes "~1", not "/". A trailing
        // slash leaves an empty last segment, which matches only a key whose scalar text is empty.
        val segments = cleanPath.trimStart('/').split('/').map {
            // Unescape ~1 -> / and ~0 -> ~ (JSON Pointer spec)
            it.replace("~1", "/").replace("~0", "~")
        }

        var current: Node? = root

        // Each segment moves one level deeper, and the loop ends early as soon as a step cannot be
        // taken.
        for (segment in segments) {
            current = when (current) {
                is MappingNode -> {
                    // Only scalar keys are compared, and find returns the first match, so with
                    // duplicate keys the earliest entry wins.
                    val keyNode = current.value.find {
                        val k = it.keyNode
                        k is ScalarNode && k.value == segment
                    }
                    keyNode?.valueNode
                }
                is SequenceNode -> {
                    // Sequence steps need a non-negative integer within bounds. "3" on a two-item
                    // list, or "x" on any list, gives null.
                    val index = segment.toIntOrNull()
                    if (index != null && index >= 0 && index < current.value.size) {
                        current.value[index]
                    } else null
                }
                else -> null
            }
            // A scalar reached before the last segment also lands here, because the else branch
            // yields null.
            if (current == null) return null // Path not found
        }
        return current
    }

    /**
     * Parses the configuration of a Lume module.
     */
    fun parseLumeModuleConfig(
        rootNode: Node,
        reporter: ProblemReporter,
        file: File
    ): LumeModuleConfig {
        // The as? ScalarNode casts mean a list or map written where a scalar is expected is read
        // as if the key were absent, with no report.
        val group = (findNodeByPath(rootNode, "group") as? ScalarNode)?.value
        val version = (findNodeByPath(rootNode, "version") as? ScalarNode)?.value
        val platform = (findNodeByPath(rootNode, "platform") as? ScalarNode)?.value
        val type = (findNodeByPath(rootNode, "type") as? ScalarNode)?.value

        // Read platform and type first so we can validate the combination
        if (platform != null) {
            // Platform and type are checked against fixed lists, and the original value is kept in
            // the result even when it is reported as invalid.
            val validPlatforms = listOf("jvm", "android", "native")
            if (platform !in validPlatforms) {
                DslValidationUtils.report(
                    reporter,
                    file,
                    rootNode,
                    "platform",
                    "Invalid platform: $platform. Expected 'jvm', 'android', or 'native'."
                )
            }
        }
        if (type != null) {
            val validTypes = listOf("app", "application", "library", "test")
            if (type !in validTypes) {
                DslValidationUtils.report(
                    reporter,
                    file,
                    rootNode,
                    "type",
                    "Invalid type: $type. Expected 'app', 'application', 'library', 'test'."
                )
            }
        }

        // The xor is true when exactly one of the two is set. For example, platform jvm with no
        // type reports at the path "type", because the report points to the key that is absent.
        if ((platform != null) xor (type != null)) {
            val missing = if (platform != null) "type" else "platform"
            DslValidationUtils.report(
                reporter,
                file,
                rootNode,
                missing,
                "Both platform and type must be specified together."
            )
        }

        // These checks run only for the exact pair android and library. An invalid platform or
        // type skips them even if an android block exists.
        if (platform == "android" && type == "library") {
            val android = findNodeByPath(rootNode, "android")
            if (android != null) {
                if (findNodeByPath(android, "packaging") != null) {
                    DslValidationUtils.report(
                        reporter,
                        file,
                        android,
                        "packaging",
                        "Android libraries do not support different packaging options"
                    )
                }
                if (findNodeByPath(android, "targetSdk") != null) {
                    DslValidationUtils.report(
                        reporter,
                        file,
                        android,
                        "targetSdk",
                        "Android libraries do not support target sdk"
                    )
                }
            }
        }

        // Parse dependencies (may be present)
        val depsNode = findNodeByPath(rootNode, "dependencies")
        // Dependencies stay null when the key is absent, unlike test suites, which fall back to an
        // empty DependenciesConfig.
        val dependencies = depsNode?.let { parseDependenciesConfig(it, reporter, file) }

        // Parse kotlin
        val kotlinNode = findNodeByPath(rootNode, "kotlin")
        var kotlinInfo: KotlinInfo? = null
        if (kotlinNode != null) {
            val kotlinVersion = (findNodeByPath(kotlinNode, "version") as? ScalarNode)?.value
            val jvmTarget = (findNodeByPath(kotlinNode, "jvmTarget") as? ScalarNode)?.value

            if (jvmTarget != null) {
                // The accepted set also takes 1.6, 1.7 and 8, so "8" passes, while a value such as
                // "22" is reported.
                val validTargets = listOf("1.6", "1.7", "1.8", "8", "11", "17", "21")
                if (jvmTarget !in validTargets) {
                    DslValidationUtils.report(
                        reporter,
                        file,
                        kotlinNode,
                        "jvmTarget",
                        "Invalid JVM target: '$jvmTarget'. Expected '1.8', '11', '17', or '21'."
                    )
                }
            }

            // The version counts as valid if it is non-blank and starts with a digit. "2.0.0"
            // passes, "v2.0" and "  " are reported, and nothing after the first character is
            // checked.
            if (kotlinVersion != null && (kotlinVersion.isBlank() || !kotlinVersion[0].isDigit())) {
                DslValidationUtils.report(
                    reporter,
                    file,
                    kotlinNode,
                    "version",
                    "Invalid Kotlin version: '$kotlinVersion'. Expected a version string starting with a digit (e.g. '2.0.0')."
                )
            }

            // KotlinInfo is built whenever a kotlin block exists, even with both fields null or
            // reported as invalid.
            kotlinInfo = KotlinInfo(kotlinVersion, jvmTarget)
        }

        // Parse tests
        val testsMap = findNodeByPath(rootNode, "tests") as? MappingNode
        // Each map entry under tests becomes one suite in map order. A key that is not a scalar
        // gives the suite name "", which matches neither special case below.
        val tests = testsMap?.value?.map { testTuple ->
            val suiteName = (testTuple.keyNode as? ScalarNode)?.value ?: ""
            val suiteNode = testTuple.valueNode

            // Only the suite names test and androidTest have rules. Any other suite name may carry
            // runner or options without a report.
            if (suiteName == "test" && findNodeByPath(
                    suiteNode,
                    "runner"
                ) != null
            ) {
                DslValidationUtils.report(
                    reporter,
                    file,
                    suiteNode,
                    "runner",
                    "JVM tests do not support runner"
                )
            }

            if (suiteName == "androidTest" && findNodeByPath(
                    suiteNode,
                    "options"
                ) != null
            ) {
                DslValidationUtils.report(
                    reporter,
                    file,
                    suiteNode,
                    "options",
                    "Device tests do not support options"
                )
            }

            // The suite's dependencies go through the same parser as the module-level block, so
            // they follow the same list and flag rules.
            val suiteDepsNode = findNodeByPath(suiteNode, "dependencies")
            val suiteDeps = suiteDepsNode?.let {
                parseDependenciesConfig(it, reporter, file)
            } ?: DependenciesConfig()

            LumeTestSuiteConfig(
                name = suiteName,
                dependencies = suiteDeps
            )
        } ?: listOf()

        // Parse optionalFeatures
        val optionalFeaturesSequence = findNodeByPath(rootNode, "optionalFeatures") as? SequenceNode
        // Entries that are not scalars are dropped without a report, so [a, {b: c}] gives just
        // [a].
        val optionalFeatures = optionalFeaturesSequence?.value?.mapNotNull {
            (it as? ScalarNode)?.value
        } ?: emptyList()

        // Every report above leaves the result intact, so the caller receives a config even when
        // problems were reported and must check the reporter.
        return LumeModuleConfig(
            group,
            version,
            platform,
            type,
            dependencies,
            kotlinInfo,
            tests,
            optionalFeatures
        )
    }

    /**
     * Parses a 'dependencies' block of a module.
     */
    fun parseDependenciesConfig(
        node: Node, reporter: ProblemReporter, file: File
    ): DependenciesConfig {
        // A dependencies value that is not a map gives an empty config and no report. Keys other
        // than maven and module are ignored without a report.
        val mappingNode = node as? MappingNode
        val modules = mutableListOf<ModuleDependency>()
        val maven = mutableListOf<MavenDependency>()
        if (mappingNode != null) {
            // Entries are handled in map order and items in list order, so a repeated maven key
            // appends to the same list rather than replacing it.
            mappingNode.value.forEach { depsTuple ->
                val key = (depsTuple.keyNode as? ScalarNode)?.value
                val valNode = depsTuple.valueNode

                if (key == "maven") {
                    if (valNode is SequenceNode) {
                        valNode.value.forEach { itemNode ->
                            parseDependency(
                                itemNode,
                                "maven",
                                reporter,
                                file
                            )?.let { maven.add(it as MavenDependency) }
                        }
                    } else {
                        DslValidationUtils.report(
                            reporter, file, valNode, "Expected list for maven"
                        )
                    }
                } else if (key == "module") {
                    if (valNode is SequenceNode) {
                        valNode.value.forEach { itemNode ->
                            parseDependency(
                                itemNode,
                                "module",
                                reporter,
                                file
                            )?.let { modules.add(it as ModuleDependency) }
                        }
                    } else {
                        DslValidationUtils.report(
                            reporter, file, valNode, "Expected list for module"
                        )
                    }
                }
            }
        }
        return DependenciesConfig(modules, maven)
    }

    /**
     * Parses a single dependency item (short form or full form).
     */
    fun parseDependency(
        node: Node, type: String, reporter: ProblemReporter, file: File
    ): Dependency? {
        // A bare string takes compile PRIVATE, runtime PUBLIC and no type. The text is stored
        // whole and is not split at colons.
        if (node is ScalarNode) {
            // Short form: "group:name:version" or "project-name"
            return when (type) {
                "maven" ->
                    MavenDependency(
                        node.value,
                        Dependency.CompileFlag.PRIVATE,
                        Dependency.RuntimeFlag.PUBLIC,
                        null
                    )

                else ->
                    ModuleDependency(
                        node.value,
                        Dependency.CompileFlag.PRIVATE,
                        Dependency.RuntimeFlag.PUBLIC,
                        null
                    )
            }
        } else if (node is MappingNode) {
            // Full form: { id: { compile: ..., runtime: ..., type: ... } }
            val dep = node.value.firstOrNull() ?: run {
                // Only the first entry of the map is read. In {a: {...}, b: {...}}, b is ignored
                // without a report.
                DslValidationUtils.report(reporter, file, node, "Empty dependency object")
                return null
            }
            // A key that is not a scalar yields the id "", and the dependency is still created.
            val id = (dep.keyNode as? ScalarNode)?.value ?: ""
            val config = dep.valueNode as? MappingNode ?: run {
                DslValidationUtils.report(
                    reporter, file, dep.valueNode, "Expected map value for dependency $id"
                )
                return null
            }
            val compileNode = findNodeByPath(config, "compile") as? ScalarNode
            val compileStr = compileNode?.value ?: "private"
            // When compile is absent or not a scalar, the default text is parsed and the outer
            // dependency node is passed as the place to report, since no compile node exists.
            val compileFlag = parseCompileFlag(compileStr, compileNode ?: node, reporter, file)

            val runtimeNode = findNodeByPath(config, "runtime") as? ScalarNode
            val runtimeStr = runtimeNode?.value ?: "public"
            val runtimeFlag = parseRuntimeFlag(runtimeStr, runtimeNode ?: node, reporter, file)

            // The optional type is passed through as raw text and is not checked here.
            val depType = (findNodeByPath(config, "type") as? ScalarNode)?.value
            return when (type) {
                "maven" -> MavenDependency(
                    id, compileFlag, runtimeFlag, depType
                )

                else -> ModuleDependency(
                    id, compileFlag, runtimeFlag, depType
                )
            }
        } else {
            // Sequences and any other node kinds reach this branch. The item is reported and
            // dropped.
            DslValidationUtils.report(
                reporter, file, node, "Unsupported $type dependency node"
            )
            return null
        }
    }

    /**
     * Matching is case-insensitive against each entry's lowercaseName, so "Public" and "PUBLIC"
     * both match an entry whose lowercaseName is "public". An unknown value is reported and
     * replaced by DEFAULT_VALUE rather than failing the parse.
     */
    fun parseCompileFlag(
        value: String, node: Node, reporter: ProblemReporter, file: File
    ): Dependency.CompileFlag = Dependency.CompileFlag.entries.firstOrNull {
        // Locale.ROOT keeps the case mapping the same on every system locale, so "PRIVATE" does
        // not lowercase differently under a Turkish locale.
        it.lowercaseName == value.lowercase(Locale.ROOT)
    } ?: run {
        DslValidationUtils.report(
            reporter, file, node,
            "Invalid compile flag: '$value'. Expected 'public', 'private', or 'off'. Value reverted to `${
                Dependency.CompileFlag.DEFAULT_VALUE.toString().lowercase(Locale.ROOT)}`"
        )
        Dependency.CompileFlag.DEFAULT_VALUE
    }

    /**
     * Works like parseCompileFlag, but for the runtime enum and its own DEFAULT_VALUE.
     */
    fun parseRuntimeFlag(
        value: String, node: Node, reporter: ProblemReporter, file: File
    ): Dependency.RuntimeFlag = Dependency.RuntimeFlag.entries.firstOrNull {
        it.lowercaseName == value.lowercase(Locale.ROOT)
    } ?: run {
        DslValidationUtils.report(
            reporter, file, node,
            "Invalid runtime flag: '$value'. Expected 'public' or 'off'. Value reverted to `${
                Dependency.RuntimeFlag.DEFAULT_VALUE.toString().lowercase(Locale.ROOT)}`"
        )
        Dependency.RuntimeFlag.DEFAULT_VALUE
    }

    /**
     * Parses the configuration of a project.
     */
    fun parseLumeProjectConfig(
        rootNode: Node, reporter: ProblemReporter, file: File
    ): LumeProjectConfig {
        // projectInfoNode may be null. parseProjectInfo then finds no name and reports the blank
        // name.
        val projectInfoNode = findNodeByPath(rootNode, "project")
        val projectInfo = parseProjectInfo(projectInfoNode, reporter, file)

        val modulesSequence = findNodeByPath(rootNode, "modules") as? SequenceNode
        // Non-scalar entries are removed before indexing, so the index in "modules/$index" counts
        // only the string entries kept.
        val modules = modulesSequence?.value?.mapNotNull { (it as? ScalarNode)?.value } ?: emptyList()

        // Each path is still returned in modules after being reported, and the check itself is
        // delegated to DslValidationUtils.isSafeModuleReference.
        modules.forEachIndexed { index, modPath ->
            if (!DslValidationUtils.isSafeModuleReference(modPath)) {
                DslValidationUtils.report(
                    reporter,
                    file,
                    rootNode,
                    "modules/$index",
                    "Invalid module path: $modPath"
                )
            }
        }

        val reposNode = findNodeByPath(rootNode, "repositories")
        // Repositories may be given as a list or as a single string, which becomes a one-item
        // list. A map or a missing key gives an empty list.
        val reposList = when {
            reposNode is SequenceNode -> reposNode.value.mapNotNull { (it as? ScalarNode)?.value }
            reposNode is ScalarNode -> listOf(reposNode.value)
            else -> emptyList()
        }

        reposList.forEachIndexed { index, repositoryInfo ->
            if (repositoryInfo.startsWith("http") && !repositoryInfo.contains("://")) {
                DslValidationUtils.report(
                    reporter,
                    file,
                    reposNode,
                    "$index",
                    "Invalid repository URL: $repositoryInfo"
                )
            }
        }

        val repositories = Repositories(reposList)

        val lightbuildNode = findNodeByPath(rootNode, "lightbuild")
        val lightbuildVersion = (findNodeByPath(
            lightbuildNode, "version"
        ) as? ScalarNode)?.value
        // LumeInfo is created whenever the lightbuild key exists, even if version is missing. A
        // null lightbuildNode makes the version lookup return null.
        val lightbuild = lightbuildNode?.let { LumeInfo(lightbuildVersion) }

        val buildNode = findNodeByPath(rootNode, "build")
        val buildInfo = buildNode?.let {
            // javaNode may be null; findNodeByPath tolerates that, and javaInfo then stays null.
            val javaNode = findNodeByPath(buildNode, "java")
            val javaVersion = (findNodeByPath(javaNode, "version") as? ScalarNode)?.value
            val javaInfo = javaNode?.let { JavaInfo(javaVersion) }

            if (javaVersion != null) {
                // This accepted set includes 6, 7 and 1.7 as well, so "7" passes while "9" is
                // reported.
                val validVersions = listOf("6", "7", "8", "1.7", "1.8", "11", "17", "21")
                if (javaVersion !in validVersions) {
                    DslValidationUtils.report(
                        reporter,
                        file,
                        javaNode,
                        "version",
                        "Invalid Java version: $javaVersion. Expected '8', '11', '17', or '21'."
                    )
                }
            }

            // Here kotlin is a scalar directly under build, while modules read it from
            // kotlin.version. A kotlin map under build reads as null.
            val kotlinVersion = (findNodeByPath(buildNode, "kotlin") as? ScalarNode)?.value

            if (kotlinVersion != null && (kotlinVersion.isBlank() || !kotlinVersion[0].isDigit())) {
                DslValidationUtils.report(
                    reporter, file, buildNode, "kotlin",
                    "Invalid Kotlin version: '$kotlinVersion'. Expected a version string starting with a digit (e.g. '2.0.0')."
                )
            }

            val jvmTarget = (findNodeByPath(buildNode, "jvmTarget") as? ScalarNode)?.value

            if (jvmTarget != null) {
                val validTargets = listOf("1.6", "1.7", "1.8", "8", "11", "17", "21")
                if (jvmTarget !in validTargets) {
                    DslValidationUtils.report(
                        reporter, file, buildNode, "jvmTarget",
                        "Invalid JVM target: '$jvmTarget'. Expected '1.8', '11', '17', or '21'."
                    )
                }
            }

            // BuildInfo exists only when a build key is present. Otherwise buildInfo is null.
            BuildInfo(
                javaInfo,
                kotlinVersion,
                jvmTarget
            )
        }

        // Modules and repositories come back as read, including entries that were reported.
        return LumeProjectConfig(projectInfo, modules, repositories, lightbuild, buildInfo)
    }

    /**
     * Parses the 'project' metadata block of a project.
     */
    fun parseProjectInfo(node: Node?, reporter: ProblemReporter, file: File): ProjectInfo {
        // A missing node, a missing name, or a non-scalar name all give "", which is reported as
        // blank, and a ProjectInfo is still returned.
        val name = (findNodeByPath(node, "name") as? ScalarNode)?.value ?: ""
        val info = ProjectInfo(name)
        if (name.isBlank()) DslValidationUtils.report(
            reporter, file, node, "name", "Project name cannot be blank"
        )
        return info
    }

    /**
     * Parses a module lock into its source sets and resolved dependencies.
     */
    fun parseModuleLock(rootNode: Node, reporter: ProblemReporter?, file: File): ModuleLock {
        // A root that is not a map gives a default ModuleLock. Nothing in this method calls the
        // reporter, so malformed lock content is skipped quietly.
        if (rootNode !is MappingNode) return ModuleLock()

        val sourceSetsNode = findNodeByPath(rootNode, "sourceSets")
        val depsNode = findNodeByPath(rootNode, "dependencies")

        // Parse the resolved dependencies list
        val dependencies = mutableListOf<DependencyDef>()
        // Only list items that are maps are read. Scalars and nested lists in the dependencies
        // list are skipped.
        if (depsNode is SequenceNode) {
            depsNode.value.forEach { itemNode ->
                if (itemNode is MappingNode) {
                    val id = (findNodeByPath(itemNode, "id") as? ScalarNode)?.value ?: ""
                    val requestedVersion = (findNodeByPath(
                        itemNode, "requestedVersion"
                    ) as? ScalarNode)?.value
                    val resolvedVersion = (findNodeByPath(
                        itemNode, "resolvedVersion"
                    ) as? ScalarNode)?.value
                    // Kotlin's toBoolean is true only for "true", ignoring case. "yes" or "1" read
                    // as false, as does a missing key.
                    val isPlatform = (findNodeByPath(
                        itemNode, "isPlatform"
                    ) as? ScalarNode)?.value?.toBoolean() ?: false
                    val isConstraintOnly = (findNodeByPath(
                        itemNode, "isConstraintOnly"
                    ) as? ScalarNode)?.value?.toBoolean() ?: false
                    val transitiveDeps = (findNodeByPath(
                        itemNode, "transitiveDependencies"
                    ) as? SequenceNode)?.value?.mapNotNull {
                        (it as? ScalarNode)?.value
                    } ?: emptyList()

                    // Parse artifacts mapping
                    val artifactsNode = findNodeByPath(
                        itemNode, "artifacts"
                    ) as? MappingNode
                    val artifacts = mutableMapOf<String, LockArtifact>()
                    // Artifacts are keyed by their map key. A repeated key overwrites the earlier
                    // one, and entries whose value is not a map are dropped.
                    artifactsNode?.value?.forEach { artTuple ->
                        val type = (artTuple.keyNode as? ScalarNode)?.value ?: ""
                        val artNode = artTuple.valueNode
                        if (artNode is MappingNode) {
                            // A missing url, sha256 or cachePath becomes "", while extracted stays
                            // null when absent.
                            val url = (findNodeByPath(
                                artNode, "url"
                            ) as? ScalarNode)?.value ?: ""
                            val sha256 = (findNodeByPath(
                                artNode, "sha256"
                            ) as? ScalarNode)?.value ?: ""
                            val cachePath = (findNodeByPath(
                                artNode, "cachePath"
                            ) as? ScalarNode)?.value ?: ""
                            val extracted = (findNodeByPath(
                                artNode, "extracted"
                            ) as? ScalarNode)?.value
                            artifacts[type] = LockArtifact(url, sha256, cachePath, extracted)
                        }
                    }
                    // A dependency is added for every map item, even one with no id, which is
                    // stored as "".
                    dependencies.add(
                        DependencyDef(
                            id,
                            requestedVersion,
                            resolvedVersion,
                            artifacts,
                            isPlatform,
                            isConstraintOnly,
                            transitiveDeps
                        )
                    )
                }
            }
        }

        // Parse sourceSets into DependencyRef lists
        val parsedSourceSets = mutableMapOf<String, List<DependencyRef>>()
        // Source sets may be a map from name to list, or a list of {name, dependencies} maps. Any
        // other shape leaves the map empty.
        when {
            sourceSetsNode is MappingNode -> {
                // Map form: { scopeName: [deps...] }
                sourceSetsNode.value.forEach { tuple ->
                    val setName = (tuple.keyNode as? ScalarNode)?.value ?: ""
                    // This name hides the outer depsNode only inside this lambda. The dependency
                    // list read earlier is not affected.
                    val depsNode = tuple.valueNode
                    val depsList = mutableListOf<DependencyRef>()
                    if (depsNode is SequenceNode) {
                        depsNode.value.forEach { itemNode ->
                            parseDependencyRef(itemNode)?.let { depsList.add(it) }
                        }
                    }
                    // A repeated set name replaces the earlier list. A value that is not a list
                    // gives an empty list for that name.
                    parsedSourceSets[setName] = depsList
                }
            }
            sourceSetsNode is SequenceNode -> {
                // List form: [{ name, dependencies }, ...]
                sourceSetsNode.value.forEach { itemNode ->
                    if (itemNode is MappingNode) {
                        // An item without a name is stored under "", so several unnamed items
                        // overwrite one another.
                        val name = (findNodeByPath(itemNode, "name") as? ScalarNode)?.value ?: ""
                        val depsNode = findNodeByPath(itemNode, "dependencies") as? SequenceNode
                        val depsList = mutableListOf<DependencyRef>()
                        depsNode?.value?.forEach { depNode ->
                            parseDependencyRef(depNode)?.let { depsList.add(it) }
                        }
                        parsedSourceSets[name] = depsList
                    }
                }
            }
        }

        return ModuleLock(parsedSourceSets, dependencies)
    }

    /**
     * Builds one reference from a bare string or a one-entry map, and returns null for sequences
     * and empty maps. A colon decides the kind: "core" is a module, while "org.x:lib:1.0" is an
     * artifact id.
     */
    fun parseDependencyRef(node: Node): DependencyRef? {
        if (node is ScalarNode) {
            // Bare string form: "moduleId" or "group:name:version"
            val value = node.value
            return if (':' !in value) {
                DependencyRef(module = value)
            } else {
                DependencyRef(id = value)
            }
        } else if (node is MappingNode) {
            // Map form: { id: ..., module: ..., compile: ..., runtime: ... } or { depId: { compile: ..., runtime: ... } }
            val firstTuple = node.value.firstOrNull() ?: return null
            // The form is chosen by the first key only. {id: "a:b:1", compile: public} is the full
            // form, but {compile: public, id: "a:b:1"} is read as short form with depId "compile".
            val firstKey = (firstTuple.keyNode as? ScalarNode)?.value ?: ""

            // Check for full id/module form first
            if (firstKey == "id" || firstKey == "module") {
                // In the full form, id and module are both looked up anywhere in the map and
                // either may be null. Flags default to private and public.
                val artifactId = (findNodeByPath(node, "id") as? ScalarNode)?.value
                val moduleId = (findNodeByPath(node, "module") as? ScalarNode)?.value
                val compileStr = (findNodeByPath(node, "compile") as? ScalarNode)?.value ?: "private"
                val runtimeStr = (findNodeByPath(node, "runtime") as? ScalarNode)?.value ?: "public"
                return DependencyRef(artifactId, moduleId, parseLockCompileFlag(compileStr), parseLockRuntimeFlag(runtimeStr))
            }

            // Short form: { moduleId: { compile: ..., runtime: ... } }
            // The key is the moduleId or artifactId, the value contains compile/runtime
            val depId = firstKey
            // depParams may be a scalar or null, and then both lookups return null, so {core: ~}
            // becomes module core with the default flags.
            val depParams = firstTuple.valueNode
            val compileStr = (findNodeByPath(depParams, "compile") as? ScalarNode)?.value ?: "private"
            val runtimeStr = (findNodeByPath(depParams, "runtime") as? ScalarNode)?.value ?: "public"

            return if (':' !in depId) {
                DependencyRef(module = depId, compileFlag = parseLockCompileFlag(compileStr), runtimeFlag = parseLockRuntimeFlag(runtimeStr))
            } else {
                DependencyRef(id = depId, compileFlag = parseLockCompileFlag(compileStr), runtimeFlag = parseLockRuntimeFlag(runtimeStr))
            }
        }
        return null
    }

    /**
     * Unlike parseCompileFlag, an unknown value falls back to PRIVATE without any report, and
     * lowercase() here uses the default locale.
     */
    fun parseLockCompileFlag(value: String): LockCompileFlag {
        return when (value.lowercase()) {
            "public" -> LockCompileFlag.PUBLIC
            "private" -> LockCompileFlag.PRIVATE
            "off" -> LockCompileFlag.OFF
            else -> LockCompileFlag.PRIVATE
        }
    }

    /**
     * Only "off" maps to OFF. Anything else, including unknown text, gives PUBLIC, and nothing is
     * reported.
     */
    fun parseLockRuntimeFlag(value: String): LockRuntimeFlag {
        return when (value.lowercase()) {
            "public" -> LockRuntimeFlag.PUBLIC
            "off" -> LockRuntimeFlag.OFF
            else -> LockRuntimeFlag.PUBLIC
        }
    }
}
