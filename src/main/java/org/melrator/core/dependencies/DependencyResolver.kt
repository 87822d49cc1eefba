/*
 * Resolves root coordinates in two passes over one Resolution object. run drains a work queue of
 * edges. For each edge, visit settles the module's version, loads its metadata through load, and
 * queues its dependencies, constraint raises and redirects. Edges without a version wait in
 * pending until a later pass supplies one. graph then walks only the winning versions from the
 * roots, follows redirects through target, fetches each node's files and reports the failures
 * still in the graph.
 */
package org.melrator.core.dependencies

import java.io.File
import java.nio.file.Path
import org.melrator.core.dependencies.graph.MetadataFileParser
import org.melrator.core.dependencies.metadata.GradleModuleMetadataParser
import org.melrator.core.dependencies.metadata.PomReader
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.model.ResolutionContext
import org.melrator.core.dependencies.model.TargetPlatform
import org.melrator.core.dependencies.network.RepositoryClient
import org.melrator.core.dependencies.util.HashUtils

/**
 * Resolves Maven coordinates into a graph that holds one version per group, artifact and
 * classifier: the highest one requested by any edge or constraint. Metadata comes from a
 * module's Gradle metadata (`.module`) when it publishes one, else from its POM. Every node's
 * file is fetched into [cacheDir], in the repositories' layout.
 */
class DependencyResolver(val cacheDir: File, val repositories: List<MavenRepository>) {

    /**
     * One client serves every resolve call of this resolver; each Resolution passes in its own
     * listener and offline flag.
     */
    private val client = RepositoryClient(cacheDir, repositories)

    /** A requested coordinate; an empty [version] is taken from constraints or other requests. */
    data class Request(val coordinate: MavenCoordinate, val version: String)

    /** One file of a node; [cachePath] is relative to the cache, with '/' separators. */
    data class ResolvedFile(val extension: String, val file: File, val url: String, val cachePath: String, val sha256: String, val downloaded: Boolean)

    /**
     * @property id `group:artifact:version[:classifier]`.
     * @property dependencies Ids of the direct dependencies, at their winning versions.
     */
    data class ResolvedNode(
        val id: String,
        val coordinate: MavenCoordinate,
        val requestedVersion: String?,
        val version: String,
        val files: List<ResolvedFile>,
        val isPlatform: Boolean,
        val dependencies: List<String>
    )

    /**
     * Resolves [requests] and their transitive dependencies for [context]. Problems (a missing
     * module or file, unreadable metadata) go to [listener] as errors naming the coordinate; the
     * nodes that did resolve are still returned. With [offline], only the cache is read.
     */
    fun resolve(requests: List<Request>, context: ResolutionContext, listener: ResolutionListener, offline: Boolean = false): List<ResolvedNode> =
        Resolution(context, listener, offline).run(requests)

    /**
     * version is null until known; extension, when set, replaces the artifact type the POM would
     * give.
     */
    private class Edge(val key: MavenCoordinate, val version: String?, val platform: Boolean = false, val extension: String? = null)

    /** What a module's metadata says: [files] are paths with their expected sha256 if known. */
    private class Meta(
        val dependencies: List<Edge>,
        val constraints: List<Edge>,
        val files: List<Pair<String, String?>>,
        val isPlatform: Boolean,
        val redirect: Edge? = null
    )

    /**
     * Holds one resolve call's state. chosen, requested, constraints, platforms and extensions are
     * keyed by versionless coordinate. metas and failures are keyed by id, so entries of
     * superseded versions remain but are never looked up again.
     */
    private inner class Resolution(val context: ResolutionContext, val listener: ResolutionListener, val offline: Boolean) {
        val chosen = HashMap<MavenCoordinate, String>()
        val requested = HashMap<MavenCoordinate, String>()
        val constraints = HashMap<MavenCoordinate, String>()
        val platforms = HashSet<MavenCoordinate>()
        val extensions = HashMap<MavenCoordinate, String>()
        val metas = HashMap<String, Meta>()
        val failures = HashMap<String, String>()
        // Parents and imported BOMs go through the same client as the module's own POM, so they
        // are cached and honour offline.
        val poms = PomReader { g, a, v -> fetch(MavenCoordinate(g, a), v, "pom")?.file }
        val repositoryList = repositories.joinToString { it.url }

        fun run(requests: List<Request>): List<ResolvedNode> {
            listener.onResolutionStarted(requests.size)
            val roots = requests.map {
                // Roots are keyed with the jar extension, so `g:a@aar` shares its key with edges
                // from POMs. The aar choice moves into the edge's extension, and an empty version
                // becomes null, so the edge waits.
                Edge(it.coordinate.copy(extension = "jar"), it.version.ifEmpty { null }, extension = it.coordinate.extension.takeIf { e -> e != "jar" })
            }
            val queue = ArrayDeque(roots.map { it to null as String? })
            // Edges without a version wait until a constraint or another edge gives one.
            val pending = mutableListOf<Pair<Edge, String?>>()
            while (true) {
                // Example: a versionless `g:a` requested beside a BOM that manages `g:a` at 2.0 is
                // parked in the first pass. The BOM then stores the constraint, and the second
                // pass visits `g:a` at 2.0.
                while (queue.isNotEmpty()) queue.removeFirst().let { (edge, from) -> visit(edge, from, queue, pending) }
                val ready = pending.filter { constraints[it.first.key] != null || chosen[it.first.key] != null }
                if (ready.isEmpty()) break
                pending.removeAll(ready)
                queue.addAll(ready)
            }
            // Edges still pending once a pass frees none have no version from anywhere.
            pending.forEach { (edge, from) -> listener.onError("No version given for ${edge.key.toFriendlyString()}${requiredBy(from)}", null) }
            return graph(roots)
        }

        private fun visit(edge: Edge, from: String?, queue: ArrayDeque<Pair<Edge, String?>>, pending: MutableList<Pair<Edge, String?>>) {
            val key = edge.key
            // Example: edge 1.2 with constraint 1.5 gives 1.5. With neither, an already chosen 1.3
            // is used; with nothing at all, the edge is parked.
            val version = listOfNotNull(edge.version, constraints[key]).maxByOrNull { MavenVersion(it) } ?: chosen[key]
                ?: return pending.add(edge to from).let {}
            // requested keeps the first edge's own version (the resolved one for a versionless
            // edge), so later raises do not change it.
            requested.putIfAbsent(key, edge.version ?: version)
            if (edge.platform) platforms.add(key)
            edge.extension?.let { extensions.putIfAbsent(key, it) }
            // A version at or below the current winner changes nothing, which also ends cycles.
            // Only a higher version reloads metadata and requeues the module's edges.
            chosen[key]?.let { if (MavenVersion(it) >= MavenVersion(version)) return }
            // chosen is set before loading, so a module whose metadata fails still holds its
            // version, and graph finds the failure under that id.
            chosen[key] = version
            val id = idOf(key, version)
            val meta = try {
                load(key, version, id)
            } catch (e: Exception) {
                // Failures are stored rather than reported, because graph reports only those of
                // winning versions. A missing 1.0 later raised to 1.1 therefore yields no error.
                failures[id] = "Failed to read the metadata of $id${requiredBy(from)}: ${e.message}"
                return
            }
            if (meta == null) {
                failures[id] = "Could not find $id${requiredBy(from)} in $repositoryList"
                return
            }
            metas[id] = meta
            listener.onDependencyResolved(key, version)
            // The total is an estimate: modules settled so far plus edges still queued.
            listener.onResolutionProgress(chosen.size, chosen.size + queue.size)
            for (c in meta.constraints) {
                val cv = c.version ?: continue
                if (constraints[c.key]?.let { MavenVersion(it) >= MavenVersion(cv) } != true) constraints[c.key] = cv
                // A constraint raises a module already in the graph; it never adds one.
                if (chosen[c.key]?.let { MavenVersion(it) < MavenVersion(cv) } == true) queue.add(Edge(c.key, cv) to id)
            }
            (meta.dependencies + listOfNotNull(meta.redirect)).forEach { queue.add(it to id) }
        }

        /** The module's metadata, or null when no repository has a POM or `.module` for it. */
        private fun load(key: MavenCoordinate, version: String, id: String): Meta? {
            val dir = "${key.groupId.replace('.', '/')}/${key.artifactId}/$version"
            val pomFile = fetch(key, version, "pom")?.file
            // A `.module` is tried only without a classifier, and only when the POM is missing or
            // carries the Gradle marker. If no `.module` exists, the POM is used; without either,
            // the module is not found.
            if (key.classifier == null && (pomFile == null || PomReader.GRADLE_METADATA_MARKER in pomFile.readText())) {
                fetch(key, version, "module")?.let { return fromModule(MetadataFileParser(listener)(it.file), key, dir, id) }
            }
            val pom = poms.read(pomFile ?: return null)
            // A forced extension (from a root's `@ext` or a POM dependency of type aar) wins;
            // `pom` packaging yields no file at all.
            val extension = extensions[key] ?: when (pom.packaging) { "pom" -> null; "aar" -> "aar"; else -> "jar" }
            // A dependency without a scope counts as compile, and any other scope or an optional
            // flag drops it. A missing version throws, which visit records as a metadata failure.
            val dependencies = pom.dependencies.filter { (it.scope ?: "compile") in JAR_SCOPES && !it.optional }.map {
                val v = it.version ?: error("no version for ${it.groupId}:${it.artifactId}")
                Edge(MavenCoordinate(it.groupId, it.artifactId, it.classifier), lowerBound(v), extension = it.type.takeIf { t -> t == "aar" })
            }
            // A POM-packaged module that manages versions is a BOM: a platform whose entries constrain.
            val isPlatform = key in platforms || (pom.packaging == "pom" && pom.managed.isNotEmpty())
            val constraints = if (isPlatform) pom.managed.filter { it.version != null }.map { Edge(MavenCoordinate(it.groupId, it.artifactId, it.classifier), lowerBound(it.version!!)) } else emptyList()
            // Example: com.ex:lib with classifier sources at 1.2 gives
            // `com/ex/lib/1.2/lib-1.2-sources.jar`. POM files carry no expected sha256.
            val file = extension?.let { "$dir/${key.artifactId}-$version${key.classifier?.let { c -> "-$c" }.orEmpty()}.$it" }
            return Meta(dependencies, constraints, listOfNotNull(file?.let { it to null }), isPlatform)
        }

        private fun fromModule(module: GradleModuleMetadataParser.ModuleMetadata, key: MavenCoordinate, dir: String, id: String): Meta {
            // Throwing here makes visit record the module as a metadata failure.
            val variant = selectVariant(module, key in platforms) ?: error("no variant of $id fits ${context.platform} with JVM ${context.jvmTarget}")
            // A redirected variant contributes only the redirect edge: no dependencies,
            // constraints or files of its own.
            variant.availableAt?.let { return Meta(emptyList(), emptyList(), emptyList(), false, Edge(MavenCoordinate(it.group, it.module), it.version)) }
            fun edge(d: GradleModuleMetadataParser.Dependency) = Edge(MavenCoordinate(d.group, d.module), d.version?.let(::lowerBound), d.isPlatform)
            // Only the first jar and the first aar are kept. Each url is resolved against the
            // module's folder, so `../2/a-2.jar` from `g/a/1` becomes `g/a/2/a-2.jar`, and a path
            // climbing above the repository root fails the require.
            val files = variant.files.filter { it.name.endsWith(".jar") || it.name.endsWith(".aar") }.distinctBy { it.name.substringAfterLast('.') }.map {
                val path = Path.of(dir).resolve(it.url).normalize().toString().replace('\\', '/')
                require(!path.startsWith("..") && !Path.of(path).isAbsolute) { "file ${it.url} lies outside the repository" }
                path to it.sha256
            }
            return Meta(variant.dependencies.map(::edge), variant.dependencyConstraints.map(::edge), files, variant.attributes[CATEGORY] in PLATFORM_CATEGORIES)
        }

        /**
         * A library variant (a platform variant for a platform, or when there is no library one)
         * for Java usage, this platform (Android prefers `androidJvm`, then `jvm`) and a JVM no newer
         * than the target; runtime variants win over API ones, and newer JVMs over older ones.
         */
        private fun selectVariant(module: GradleModuleMetadataParser.ModuleMetadata, platform: Boolean): GradleModuleMetadataParser.Variant? {
            val android = context.platform == TargetPlatform.ANDROID
            val kotlinPlatforms = if (android) listOf("androidJvm", "jvm") else listOf("jvm")
            fun fits(v: GradleModuleMetadataParser.Variant, wantPlatform: Boolean): Boolean {
                val a = v.attributes
                val category = a[CATEGORY] ?: "library"
                return (if (wantPlatform) category in PLATFORM_CATEGORIES else category == "library") &&
                    a["org.gradle.usage"].let { it == null || it == "java-api" || it == "java-runtime" } &&
                    a["org.jetbrains.kotlin.platform.type"].let { it == null || it in kotlinPlatforms } &&
                    (android || a[ENVIRONMENT] != "android") &&
                    (a["org.gradle.jvm.version"]?.toIntOrNull() ?: 0) <= context.jvmTarget
            }
            // Falls back to the other kind only when no variant of the wanted kind fits.
            val candidates = module.variants.filter { fits(it, platform) }.ifEmpty { module.variants.filter { fits(it, !platform) } }
            // Ties break in this order: Kotlin platform preference (a variant without one ranks
            // after the listed ones), matching JVM environment, runtime usage, then the highest
            // JVM version. So on Android an androidJvm API variant beats a jvm runtime variant.
            return candidates.minWithOrNull(compareBy(
                { kotlinPlatforms.indexOf(it.attributes["org.jetbrains.kotlin.platform.type"]).let { i -> if (i < 0) kotlinPlatforms.size else i } },
                { if (it.attributes[ENVIRONMENT] == (if (android) "android" else "standard-jvm")) 0 else 1 },
                { if (it.attributes["org.gradle.usage"] == "java-runtime") 0 else 1 },
                { -(it.attributes["org.gradle.jvm.version"]?.toIntOrNull() ?: 0) }
            ))
        }

        /** The module a key stands for once `available-at` redirections are followed. */
        private fun target(key: MavenCoordinate, depth: Int = 0): MavenCoordinate {
            val redirect = chosen[key]?.let { metas[idOf(key, it)]?.redirect } ?: return key
            // After ten hops it stops at the key reached, so a redirect loop cannot recurse
            // forever.
            return if (depth < 10) target(redirect.key, depth + 1) else key
        }

        /** The nodes reachable from [roots] through winning versions, with their files fetched. */
        private fun graph(roots: List<Edge>): List<ResolvedNode> {
            val order = LinkedHashSet<MavenCoordinate>()
            // Only dependency edges are walked. Constraints never add nodes, and modules reached
            // only through superseded versions drop out.
            val queue = ArrayDeque(roots.map { target(it.key) })
            while (queue.isNotEmpty()) {
                val key = queue.removeFirst()
                // order removes repeats and keeps breadth-first order, which becomes the order of
                // the returned nodes.
                if (!order.add(key)) continue
                chosen[key]?.let { v -> metas[idOf(key, v)]?.dependencies?.forEach { queue.add(target(it.key)) } }
            }
            val nodes = order.mapNotNull { key ->
                val version = chosen[key] ?: return@mapNotNull null
                val id = idOf(key, version)
                // A winning version without metadata is reported with its stored message, or a
                // generic one, and left out.
                val meta = metas[id] ?: return@mapNotNull listener.onError(failures[id] ?: "Could not resolve $id", null).let { null }
                val files = meta.files.mapNotNull { (path, sha) -> fetchFile(key, version, id, path, sha) }
                // Dependency ids name the redirected module at its winning version, which can
                // differ from what the metadata asked for.
                val dependencies = meta.dependencies.map { target(it.key) }.mapNotNull { k -> chosen[k]?.let { idOf(k, it) } }.distinct()
                ResolvedNode(id, key, requested[key], version, files, meta.isPlatform, dependencies)
            }
            listener.onResolutionCompleted(nodes.size)
            return nodes
        }

        private fun fetchFile(key: MavenCoordinate, version: String, id: String, path: String, expectedSha256: String?): ResolvedFile? {
            val fetched = client.fetch(path, key, version, listener, offline)
                ?: return listener.onError("Could not find artifact $id (${path.substringAfterLast('/')}) in $repositoryList", null).let { null }
            val sha256 = HashUtils.sha256(fetched.file)
            if (expectedSha256 != null && !expectedSha256.equals(sha256, ignoreCase = true)) {
                // The mismatching file is removed from the cache before the error is reported.
                fetched.file.delete()
                return listener.onError("Checksum mismatch for ${fetched.url}: expected $expectedSha256, got $sha256", null).let { null }
            }
            return ResolvedFile(path.substringAfterLast('.'), fetched.file, fetched.url, path, sha256, fetched.downloaded)
        }

        private fun fetch(key: MavenCoordinate, version: String, extension: String): RepositoryClient.Fetched? {
            MavenCoordinate.validatePathPart(version, "version", key.toFriendlyString())
            // POM and .module paths never carry a classifier.
            val path = "${key.groupId.replace('.', '/')}/${key.artifactId}/$version/${key.artifactId}-$version.$extension"
            return client.fetch(path, key, version, listener, offline)
        }
    }

    private companion object {
        const val CATEGORY = "org.gradle.category"
        const val ENVIRONMENT = "org.gradle.jvm.environment"
        val PLATFORM_CATEGORIES = setOf("platform", "enforced-platform")
        val JAR_SCOPES = setOf("compile", "runtime")

        fun idOf(key: MavenCoordinate, version: String): String =
            key.toIdentityIdentifier(version) ?: "${key.groupId}:${key.artifactId}:$version"

        /**
         * Yields text such as ` (required by g:a:1.0)`, or nothing for a root.
         */
        fun requiredBy(from: String?): String = from?.let { " (required by $it)" }.orEmpty()

        /** A Maven range such as `[1.0,2.0)` or `[1.5]` stands for its lower bound (its upper one when open below). */
        fun lowerBound(version: String): String {
            // Examples: `[1.0,)` gives 1.0 and `(,2.0]` gives 2.0. A plain `1.2.3` does not match
            // and is returned unchanged.
            val m = Regex("""^[\[(]\s*([^,\])]*)\s*(?:,\s*([^\])]*))?[\])]$""").find(version.trim()) ?: return version
            return m.groupValues[1].ifEmpty { m.groupValues[2] }.trim()
        }
    }
}
