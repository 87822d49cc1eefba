/*
 * Collects repository URLs in the order its methods are called, appending each one without
 * checking for duplicates.
 */
package org.melrator.core.model

import com.android.tools.lightbuild.internal.api.artifacts.RepositoryHandler

class DefaultRepositoryHandler : RepositoryHandler {

    private val mutableRepositories = mutableListOf<String>()

    /**
     * Returns the backing list itself rather than a copy, so URLs added later also appear here.
     */
    val repositories: List<String> get() = mutableRepositories

    override fun mavenCentral() {
        mutableRepositories.add("https://repo1.maven.org/maven2")
    }

    override fun google() {
        mutableRepositories.add("https://maven.google.com")
    }

    override fun maven(url: String) {
        mutableRepositories.add(url)
    }
}
