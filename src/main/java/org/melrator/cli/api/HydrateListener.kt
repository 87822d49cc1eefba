package org.melrator.cli.api

import java.io.File

/**
 * Listener notified when library files are ready.
 */
fun interface HydrateListener {
    /**
     * Called with the files that were updated.
     */
    fun onLibraryReady(updatedFiles: List<File>)
}
