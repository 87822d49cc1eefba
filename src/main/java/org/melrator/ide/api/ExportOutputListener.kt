/*
 * Callbacks for export progress; each has an empty default body, so an implementation overrides
 * only what it needs.
 */
package org.melrator.ide.api

import java.io.File
import org.melrator.cli.api.HydrateListener
import org.melrator.ide.api.model.schema.SyncInfo

interface ExportOutputListener: HydrateListener {

    fun onNewMessage(message: String) {}

    fun onNewErrorMessage(message: String) {}

    fun onStructureReady(syncInfo: SyncInfo) {}

    fun onSyncInfoReady(syncInfo: SyncInfo, sameAsPartialSyncInfo: Boolean) {}

    /**
     * Gives the inherited library callback an empty default too.
     */
    override fun onLibraryReady(updatedFiles: List<File>) {}
}
