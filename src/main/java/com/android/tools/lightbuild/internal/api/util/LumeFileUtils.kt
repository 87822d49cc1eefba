/*
 * Moves files on the IO dispatcher, so suspending callers do not block their own thread, and
 * always replaces the destination.
 */
package com.android.tools.lightbuild.internal.api.util

import java.io.File
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object LumeFileUtils {
    /** Moves [from] over [to], atomically where the file system allows it. */
    suspend fun safeMove(from: File, to: File) = withContext(Dispatchers.IO) {
        try {
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING)
        } catch (e: AtomicMoveNotSupportedException) {
            // When the file system cannot move atomically, a plain replacing move is done instead,
            // which is no longer atomic.
            Files.move(from.toPath(), to.toPath(), StandardCopyOption.REPLACE_EXISTING)
        }
    }
}
