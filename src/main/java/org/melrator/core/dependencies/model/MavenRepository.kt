package org.melrator.core.dependencies.model

import java.io.File

/**
 * Defines a Maven repository source.
 *
 * @property name Human-readable repository label.
 * @property url Repository base URL or local `file:` URL.
 * @property isLocal Whether this repository resolves from local filesystem.
 * @property includedGroups Exact group IDs allowed from this repository.
 * @property includedGroupPrefixes Group prefixes allowed from this repository.
 */
data class MavenRepository(
    val name: String,
    val url: String,
    val isLocal: Boolean = url.startsWith("file:"),
    val includedGroups: List<String> = emptyList(),
    val includedGroupPrefixes: List<String> = emptyList()
) {
    /**
     * The scheme check is case-sensitive, so "http:" URLs and upper-case "HTTPS:" are rejected
     * with IllegalArgumentException.
     */
    init {
        if (!url.startsWith("https:") && !url.startsWith("file:")) {
            require(false) {
                "Allowing communication over insecure protocols allows for a " +
                    "man-in-the-middle to impersonate the intended server, and gives an " +
                    "attacker the ability to serve malicious executable code onto the " +
                    "system. Please use HTTPS or a local file repository."
            }
        }
    }

    fun containsGroup(groupId: String): Boolean {
        // Without any filters every group is accepted; otherwise the group must
        // match exactly or fall under one of the prefixes.
        if (includedGroups.isEmpty() && includedGroupPrefixes.isEmpty()) return true
        if (groupId in includedGroups) return true
        // A prefix "com.example" matches "com.example" and "com.example.lib" but not
        // "com.examples".
        return includedGroupPrefixes.any { prefix ->
            groupId == prefix || groupId.startsWith("$prefix.")
        }
    }

    companion object {
        val GOOGLE = MavenRepository("Google", "https://dl.google.com/dl/android/maven2/")
        /**
         * An override URL still has to start with "https:" or "file:", or building this instance
         * fails.
         */
        val MAVEN_CENTRAL = MavenRepository(
            name = "Maven Central",
            url = System.getenv("MAVEN_CENTRAL_URL_OVERRIDE") ?: "https://repo1.maven.org/maven2/"
        )

        val DEFAULT_REPOSITORIES = listOf(GOOGLE, MAVEN_CENTRAL)

        fun getDefaultRepositories(): List<MavenRepository> {
            // LIGHTBUILD_REPO_URL replaces the defaults with a single repository.
            val envRepo = System.getenv("LIGHTBUILD_REPO_URL")
            return if (envRepo != null) {
                // The environment URL goes through the same scheme check.
                listOf(MavenRepository("LumeRepo", envRepo))
            } else {
                DEFAULT_REPOSITORIES
            }
        }

        /**
         * Normalizes and maps a raw list of DSL strings into internal MavenRepository objects.
         * Handles built-ins and local file paths.
         */
        fun parseList(rawRepos: List<String>, projectDir: File? = null): List<MavenRepository> {
            // Names follow list position, built-ins included: ["google", "libs"] gives GOOGLE and
            // "repo1".
            return rawRepos.mapIndexed { index, entry ->
                val clean = entry.trim().lowercase().removeSuffix("()")
                
                // Handle built-ins
                // Map well-known repository names and URLs to the predefined repositories.
                if (clean == "mavencentral" || entry == "https://repo1.maven.org/maven2") {
                    return@mapIndexed MAVEN_CENTRAL
                }
                if (clean == "google" || entry == "https://maven.google.com" || entry == "https://dl.google.com/dl/android/maven2/") {
                    return@mapIndexed GOOGLE
                }
                
                val repoName = "repo$index"

                // Any "http"-prefixed entry gets here, so a plain "http:" entry fails the
                // constructor's check.
                if (entry.startsWith("http") || entry.startsWith("file:")) {
                    MavenRepository(name = repoName, url = entry)
                } else {
                    // Resolve relative paths against project root
                    // Normalize local repositories into file: URLs.
                    val repoFile = if (projectDir != null) File(projectDir, entry) else File(entry)
                    var uri = repoFile.toURI().toString()
                    // A path that is not an existing directory gets no trailing slash.
                    if (repoFile.isDirectory && !uri.endsWith("/")) uri += "/"
                    MavenRepository(name = repoName, url = uri)
                }
            }
        }
    }
}
