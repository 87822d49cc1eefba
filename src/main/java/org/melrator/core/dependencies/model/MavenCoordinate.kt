/*
 * Holds a Maven-style coordinate of group, artifact, optional classifier and an extension that
 * defaults to jar, and rejects '/', '\' and '..' in every part when it is built. The companion's
 * parse reads strings such as group:artifact:version:classifier@ext. The to*Identifier methods
 * render colon-separated strings and return null when a part contains ':' or '@'.
 */
package org.melrator.core.dependencies.model

data class MavenCoordinate(
    val groupId: String,
    val artifactId: String,
    val classifier: String? = null,
    val extension: String = "jar"
) {
    /**
     * Runs on every construction, including parse and copy(), so no instance holds a separator or
     * '..' in any part.
     */
    init {
        validatePathPart(groupId, "groupId")
        validatePathPart(artifactId, "artifactId")
        classifier?.let { validatePathPart(it, "classifier") }
        validatePathPart(extension, "extension")
    }

    companion object {
        /**
         * Validates that a value does not contain path traversal segments.
         * @throws IllegalArgumentException if the value contains /, \, or ..
         */
        fun validatePathPart(value: String, name: String, context: String? = null) {
            // '..' matches anywhere in the value, so a value like a..b is rejected as well.
            if (value.contains('/') || value.contains('\\') || value.contains("..")) {
                throw IllegalArgumentException(
                    "Invalid $name: '$value'. Path traversal characters (/, \\, ..) are not allowed." +
                            if (context != null) " Found in: $context" else ""
                )
            }
        }

        fun parse(coordinate: String): MavenCoordinate {
            val atIndex = coordinate.indexOf('@')
            // Everything after the first '@' becomes the extension, so g:a:1@zip gives zip; with
            // no '@' the extension stays jar.
            val extension = if (atIndex != -1) coordinate.substring(atIndex + 1) else "jar"
            val gav = if (atIndex != -1) coordinate.substring(0, atIndex) else coordinate
            
            // The third field, usually the version, is read but never stored, and fields after the
            // fourth are ignored; g:a:1: gives an empty fourth field and so a null classifier.
            val parts = gav.split(":")
            // A single field such as g fails here, but empty fields such as :a still pass.
            if (parts.size < 2) {
                throw IllegalArgumentException("Invalid layout for Maven coordinate: $coordinate")
            }
            
            return MavenCoordinate(
                groupId = parts[0],
                artifactId = parts[1],
                classifier = if (parts.size >= 4) parts[3].takeIf { it.isNotEmpty() } else null,
                extension = extension
            )
        }
    }

    /**
     * With a version the result is g:a:v or g:a:v:c; without one, the classifier keeps its slot as
     * g:a::c, and the extension is never included.
     */
    fun toIdentityIdentifier(version: String? = null): String? {
        if (hasIllegalCharacters(groupId, artifactId, classifier)) return null
        return buildString {
            append(groupId).append(':').append(artifactId)
            if (version != null) {
                append(':').append(version)
                if (classifier != null) append(':').append(classifier)
            } else if (classifier != null) {
                append("::").append(classifier)
            }
        }
    }

    /**
     * Unlike toIdentityIdentifier, this appends the extension when it is not jar and also checks
     * it for ':' and '@'.
     */
    fun toIdentifier(): String? {
        if (hasIllegalCharacters(groupId, artifactId, classifier, extension)) return null
        return buildString {
            append(groupId).append(':').append(artifactId)
            if (classifier != null) append("::").append(classifier)
            if (extension != "jar") append('@').append(extension)
        }
    }

    /**
     * Uses the same format as toIdentifier but skips the character check, so it never returns
     * null.
     */
    fun toFriendlyString(): String = buildString {
        append(groupId).append(':').append(artifactId)
        if (classifier != null) append("::").append(classifier)
        if (extension != "jar") append('@').append(extension)
    }

    private fun hasIllegalCharacters(vararg parts: String?): Boolean {
        return parts.any { it != null && (it.contains(':') || it.contains('@')) }
    }

    override fun toString(): String = toFriendlyString()
}
