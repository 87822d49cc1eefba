/*
 * Resolves a repository-relative path to a local file: a cached copy is returned at once,
 * otherwise each repository that accepts the group is tried in order until one serves it.
 * Streaming, progress and outcome are reported to an optional listener. Downloads land in a
 * temporary file beside the target and are moved into place afterwards. A missing file (404/410 or
 * no such local file) moves quietly on to the next repository, while I/O and other HTTP failures
 * are reported as warnings and then skipped.
 */
package org.melrator.core.dependencies.network

import com.android.tools.lightbuild.internal.api.Severity
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URI
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository

/**
 * Fetches files from `file:` and `https:` Maven repositories into the cache, which keeps the
 * repositories' layout. Beside each cached file, `<name>.origin` holds the URL it came from, so a
 * cached file is not fetched again and still reports where it came from.
 */
class RepositoryClient(private val cacheDir: File, private val repositories: List<MavenRepository>) {

    /** A file in the cache, the URL it came from, and whether this call downloaded it. */
    data class Fetched(val file: File, val url: String, val downloaded: Boolean)

    /**
     * The file at [path] (relative to a repository root): from the cache, else from the first
     * repository that accepts the coordinate's group and has it. Null when none has it (or, when
     * [offline], when the cache lacks it). A failing repository is reported as a warning and the
     * next one tried.
     */
    fun fetch(path: String, coordinate: MavenCoordinate, version: String, listener: ResolutionListener?, offline: Boolean = false): Fetched? {
        /**
         * The cache mirrors the repository layout, so the same path serves as the key for both the
         * cache and the remote location.
         */
        val target = File(cacheDir, path)
        val origin = File(target.parentFile, target.name + ".origin")
        /**
         * A hit needs both files. The origin is moved in before the file, so once the file is
         * present its origin is already there too.
         */
        if (target.isFile && origin.isFile) return Fetched(target, origin.readText(), false)
        /**
         * Offline mode never contacts a repository; a cache miss simply yields null.
         */
        if (offline) return null
        /**
         * The filter keeps repository order, so the first repository that accepts the group and
         * has the file wins.
         */
        for (repo in repositories.filter { it.containsGroup(coordinate.groupId) }) {
            // A trailing slash on the repository URL is dropped, so joining never yields a double
            // slash.
            val url = repo.url.removeSuffix("/") + "/" + path
            try {
                // A null from open means "not here", so no listener events fire and the next
                // repository is tried.
                val (input, size) = open(url) ?: continue
                listener?.onDownloadStarted(coordinate, version, target.name, repo)
                target.parentFile.mkdirs()
                // The temporary file sits in the target's own folder so the atomic moves stay on
                // one file system. Its unique name keeps parallel fetches of the same path apart.
                val part = File.createTempFile(target.name, ".part", target.parentFile)
                val originPart = File(part.path + ".origin")
                try {
                    input.use { inp ->
                        part.outputStream().use { out ->
                            val buffer = ByteArray(64 * 1024)
                            var done = 0L
                            while (true) {
                                val n = inp.read(buffer)
                                if (n < 0) break
                                out.write(buffer, 0, n)
                                done += n
                                // Reports the running byte total after every chunk. The size is -1
                                // when the server sent no length.
                                listener?.onDownloadProgress(coordinate, version, target.name, done, size)
                            }
                        }
                    }
                    // Each file is moved in one step, so a parallel reader never sees a half-written one.
                    originPart.writeText(url)
                    // The origin goes first, which gives the cache-hit check its guarantee.
                    Files.move(originPart.toPath(), origin.toPath(), StandardCopyOption.ATOMIC_MOVE)
                    Files.move(part.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE)
                } finally {
                    // After successful moves both deletes find nothing. After a failure they
                    // remove the partial files.
                    part.delete()
                    originPart.delete()
                }
                // Only reached when both moves succeeded. An IOException from streaming or moving
                // lands in the catch below instead.
                listener?.onDownloadCompleted(coordinate, version, target.name)
                return Fetched(target, url, true)
            } catch (e: IOException) {
                listener?.onDownloadFailed(coordinate, version, target.name, e)
                listener?.report("DownloadFailed", Severity.WARNING, "Could not fetch $url: ${e.message}", e)
            }
        }
        /**
         * No accepting repository had the file.
         */
        return null
    }

    /** The stream and size (-1 if unknown) of [url], or null when the repository has no such file. */
    private fun open(url: String): Pair<InputStream, Long>? {
        // Local repositories are read directly, and a missing file counts as absent rather than as
        // an error.
        if (url.startsWith("file:")) {
            val file = File(URI(url))
            return if (file.isFile) file.inputStream() to file.length() else null
        }
        val connection = URI(url).toURL().openConnection() as HttpURLConnection
        // Timeouts in milliseconds: 30 s to connect and 60 s of silence between reads.
        connection.connectTimeout = 30_000
        connection.readTimeout = 60_000
        val code = connection.responseCode
        // 404 and 410 are the only codes treated as "absent"; the connection is closed because no
        // body will be read.
        if (code == 404 || code == 410) {
            connection.disconnect()
            return null
        }
        // Any other non-2xx code, such as 500, becomes an IOException, so fetch warns and moves
        // on.
        if (code !in 200..299) throw IOException("HTTP $code for $url")
        // contentLengthLong is -1 when the Content-Length header is missing, and that value is
        // passed on as the unknown size.
        return connection.inputStream to connection.contentLengthLong
    }
}
