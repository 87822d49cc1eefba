/*
 * Computes lowercase hex SHA-1 or SHA-256 digests of files or byte arrays. The file variants
 * stream the content through an 8 KB buffer in computeHash, while the byte-array variant digests
 * everything in one call.
 */
package org.melrator.core.dependencies.util

import java.io.File
import java.nio.file.Files
import java.security.MessageDigest

object HashUtils {
    fun sha1(file: File): String = computeHash(file, "SHA-1")
    fun sha256(file: File): String = computeHash(file, "SHA-256")

    fun sha256(bytes: ByteArray): String {
        val digest = MessageDigest.getInstance("SHA-256")
        val hash = digest.digest(bytes)
        return hash.joinToString("") { "%02x".format(it) }
    }

    private fun computeHash(file: File, algorithm: String): String {
        // A missing file yields an empty string instead of throwing.
        if (!file.exists()) return ""
        val digest = MessageDigest.getInstance(algorithm)
        Files.newInputStream(file.toPath()).use { input ->
            val buffer = ByteArray(8192)
            var bytesRead = input.read(buffer)
            while (bytesRead != -1) {
                digest.update(buffer, 0, bytesRead)
                bytesRead = input.read(buffer)
            }
        }
        val hash = digest.digest()
        // Each byte becomes two hex digits, so SHA-1 gives 40 characters and SHA-256 gives 64.
        return hash.joinToString("") { "%02x".format(it) }
    }
}
