package org.melrator.android.cli.distribution

/**
 * Installs a Lightbuild distribution when it is missing. The library's caller hands in the
 * implementation; it must put the distribution where the context's distribution path points.
 */
fun interface LumeDistributionDownloader {
    /**
     * Downloads the distribution of the given Lightbuild version.
     * @return true when the distribution is now installed, false when it could not be.
     */
    fun download(version: String): Boolean
}
