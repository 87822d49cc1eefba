/*
 * Returns a repository's url unchanged as a CharSequence, shaped to serve as a joinToString
 * transform.
 */
package org.melrator.core.dependencies.network

import org.melrator.core.dependencies.model.MavenRepository

private object ArtifactDownloaderRepoUrl1 : (MavenRepository) -> CharSequence {
    override fun invoke(it: MavenRepository) = it.url
}
