/*
 * Adapts an ExportOutputListener so it can serve both as a resolution listener and as a
 * non-interactive terminal. Every report reaches the listener. ERROR and FATAL arrive as error
 * messages, which also set hasErrors and are recorded in errors; every other severity arrives as a
 * plain message. println forwards text to the same plain-message channel.
 */
package org.melrator.ide.impl

import org.melrator.cli.api.LumeCache
import org.melrator.cli.api.LumeTerminal
import org.melrator.cli.api.LumeTerminalInfo
import org.melrator.core.dependencies.ResolutionListener
import org.melrator.core.dependencies.model.MavenCoordinate
import org.melrator.core.dependencies.model.MavenRepository
import org.melrator.ide.api.ExportOutputListener

internal class OutputListenerWrapper(val listener: ExportOutputListener) : ResolutionListener, LumeTerminal {
    private var _hasErrors = false
    private val errorList = mutableListOf<String>()
    
    /**
     * Read-only view backed by errorList itself, so it also reflects errors reported later.
     */
    val errors: List<String>
        get() = errorList

    override val hasErrors: Boolean
        get() = _hasErrors
    
    /**
     * Both flags are false, declaring neither user input nor interactive output.
     */
    override val info: LumeTerminalInfo = object : LumeTerminalInfo {
        override val outputInteractive: Boolean = false
        override val interactive: Boolean = false
    }
    
    override val rawTerminal: Any = Unit
    
    override fun report(
        id: String,
        severity: com.android.tools.lightbuild.internal.api.Severity,
        message: String,
        cause: Throwable?,
        location: com.android.tools.lightbuild.internal.api.ProblemLocation?,
        detail1: Any?,
        detail2: Any?
    ) {
        // Only these two severities count as failures; any other, such as WARNING, goes to
        // onNewMessage and leaves hasErrors unchanged.
        if (severity == com.android.tools.lightbuild.internal.api.Severity.ERROR || 
            severity == com.android.tools.lightbuild.internal.api.Severity.FATAL) {
            _hasErrors = true
            errorList.add(message)
            listener.onNewErrorMessage(message)
        } else {
            listener.onNewMessage(message)
        }
    }
    
    override fun onDownloadCompleted(coordinate: MavenCoordinate, version: String, fileName: String) {
        // Calculate download path from coordinates
        val downloadPath = LumeCache.getCacheDir()
            .resolve(coordinate.groupId.replace('.', '/'))
            .resolve(coordinate.artifactId)
            .resolve(version)
            .resolve(fileName)
    }
    
    override fun println(message: Any?) {
        // A null message becomes an empty line rather than the text null.
        listener.onNewMessage(message?.toString() ?: "")
    }
}
