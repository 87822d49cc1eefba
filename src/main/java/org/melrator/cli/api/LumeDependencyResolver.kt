/*
 * Bridges a module's coordinate strings to the core resolver and turns the result into lock
 * entries. resolveForLockfile picks a listener and wraps it so problems without a location point
 * at the module's lightbuild.yaml. It then parses each coordinate into a request and resolves them
 * all in one call. Each node's files become LockArtifact entries, and any aar is unpacked into the
 * cache. Downloads from all nodes are collected and announced once at the end.
 */
package org.melrator.cli.api

import com.android.tools.lightbuild.internal.api.ProblemLocation
import com.android.tools.lightbuild.internal.api.ProblemReporter
import com.android.tools.lightbuild.internal.api.Severity
import java.io.File
import java.nio.file.Files
import java.util.zip.ZipFile
import org.melrator.core.dependencies.DependencyResolver
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.core.dependencies.model.ResolutionContext

/**
 * Resolves one module's Maven coordinates with the shared [coreResolver] and turns the graph
 * into lock entries. Problems go to the listener from [listenerFactory] (or to [reporter]),
 * located at the module's `lightbuild.yaml`.
 *
 * @param offline When true, only what the cache already holds is used.
 */
class LumeDependencyResolver(
    val coreResolver: DependencyResolver,
    private val contextFactory: () -> ResolutionContext,
    private val moduleDir: File,
    private val offline: Boolean,
    val reporter: ProblemReporter,
    private val listenerFactory: ((String?) -> ResolutionListener?)? = null
) {
    /** A coordinate as written: [version] is `""` when absent, [extension] `jar` unless `@ext` names another. */
    data class Coordinate(val groupId: String, val artifactId: String, val version: String, val classifier: String?, val extension: String)

    /** The module's lock as last written, or null when it has none. */
    val moduleLock: ModuleLock?
        get() = YamlParser.parseLockfile(File(moduleDir, "resolved.deps"), reporter)

    /**
     * Resolves [coords] (`group:artifact[:version[:classifier]][@ext]`) and their transitive
     * dependencies. [hydrateListener] gets the files this call downloaded. Every `.aar` is
     * unpacked beside itself in the cache.
     */
    fun resolveForLockfile(coords: List<String>, hydrateListener: HydrateListener?): List<DependencyDef> {
        /**
         * A listener from the factory wins. Otherwise the reporter is used directly when it
         * already is a ResolutionListener; only failing that is it wrapped, so progress events do
         * nothing.
         */
        val listener = listenerFactory?.invoke(moduleDir.name) ?: reporter as? ResolutionListener ?: ReporterListener(reporter)
        val located = LocatedListener(listener, File(moduleDir, "lightbuild.yaml"))
        val requests = coords.map { id ->
            val c = parseCoordinate(id)
            DependencyResolver.Request(MavenCoordinate(c.groupId, c.artifactId, c.classifier, c.extension), c.version)
        }
        val nodes = coreResolver.resolve(requests, contextFactory(), located, offline)
        val downloaded = mutableListOf<File>()
        val defs = nodes.map { node ->
            val artifacts = node.files.associate { f ->
                if (f.downloaded) downloaded += f.file
                // Example: cache path `g/a/1.0/a-1.0.aar` unpacks to the folder `g/a/1.0/a-1.0`
                // under the cache directory, and that relative path goes into the lock entry.
                val extracted = if (f.extension == "aar") extract(f.file, f.cachePath.removeSuffix(".aar")) else null
                // associate keys by extension, so a node keeps one artifact per extension; the
                // core resolver already yields at most one file per extension.
                f.extension to LockArtifact(f.url, f.sha256, f.cachePath, extracted)
            }
            DependencyDef(node.id, node.requestedVersion, node.version, artifacts, node.isPlatform, transitiveDependencies = node.dependencies)
        }
        /**
         * Called once with every file fetched during this call, and not at all when everything
         * came from the cache.
         */
        if (downloaded.isNotEmpty()) hydrateListener?.onLibraryReady(downloaded)
        return defs
    }

    /** Unpacks [aar] once into the cache folder [relative] and returns that relative path. */
    private fun extract(aar: File, relative: String): String {
        val target = File(coreResolver.cacheDir, relative)
        // An existing folder counts as already unpacked and is reused as is.
        if (target.isDirectory) return relative
        // Unpacking goes into a fresh temp folder beside the aar, so the target only ever appears
        // whole, through the rename below.
        val temp = Files.createTempDirectory(aar.parentFile.toPath(), aar.name).toFile()
        try {
            ZipFile(aar).use { zip ->
                for (entry in zip.entries()) {
                    val out = File(temp, entry.name).canonicalFile
                    // Canonical paths resolve `..` segments, so an entry such as `../x.class` ends
                    // up outside temp. It fails here with an IllegalArgumentException before it is
                    // written, and finally then removes the temp folder.
                    require(out.toPath().startsWith(temp.canonicalFile.toPath())) { "Entry ${entry.name} of ${aar.name} lies outside the archive" }
                    if (entry.isDirectory) out.mkdirs() else {
                        out.parentFile.mkdirs()
                        zip.getInputStream(entry).use { input -> out.outputStream().use { input.copyTo(it) } }
                    }
                }
            }
            // A parallel resolution may have unpacked it first; either copy is the same.
            if (!temp.renameTo(target) && !target.isDirectory) error("Could not unpack ${aar.name} to $target")
        } finally {
            // After a successful rename temp no longer exists and this does nothing; after a
            // failure it removes the partial copy.
            temp.deleteRecursively()
        }
        return relative
    }

    /** Places problems that have no location at the module file. */
    private class LocatedListener(private val delegate: ResolutionListener, private val moduleFile: File) : ResolutionListener by delegate {
        /**
         * Only a null location is replaced; a location the resolver already gave passes through
         * unchanged.
         */
        override fun report(id: String, severity: Severity, message: String, cause: Throwable?, location: ProblemLocation?, detail1: Any?, detail2: Any?) =
            delegate.report(id, severity, message, cause, location ?: ProblemLocation(moduleFile), detail1, detail2)

        /**
         * Delegation would send onError straight to the delegate and skip the location above, so
         * it is routed through this class's report.
         */
        override fun onError(message: String, error: Exception?) =
            report("DependencyResolutionError", Severity.ERROR, message, error, null, null, null)
    }

    /**
     * Its ProblemReporter calls go to reporter, and every resolution event keeps the interface's
     * empty default.
     */
    private class ReporterListener(private val reporter: ProblemReporter) : ResolutionListener, ProblemReporter by reporter

    companion object {
        /**
         * Each call builds its own core resolver, and with it its own repository client.
         */
        fun create(
            repositories: List<MavenRepository>,
            cacheDir: File?,
            contextFactory: () -> ResolutionContext,
            moduleDir: File,
            offline: Boolean,
            reporter: ProblemReporter,
            listenerFactory: ((String?) -> ResolutionListener?)? = null
        ): LumeDependencyResolver = LumeDependencyResolver(
            DependencyResolver(LumeCache.getCacheDir(cacheDir), repositories), contextFactory, moduleDir, offline, reporter, listenerFactory
        )

        /** Splits `group:artifact[:version[:classifier]][@ext]`; fewer than two parts is an [IllegalArgumentException]. */
        fun parseCoordinate(id: String): Coordinate {
            val c = MavenCoordinate.parse(id)
            // The version is read from the text itself. For `com.ex:lib:1.2:sources@aar`, the part
            // before '@' splits into four and index 2 gives `1.2`; `com.ex:lib` gives an empty
            // version.
            val version = id.substringBefore('@').split(':').getOrElse(2) { "" }
            return Coordinate(c.groupId, c.artifactId, version, c.classifier, c.extension)
        }
    }
}
