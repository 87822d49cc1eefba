package org.melrator.ide.api

/**
 * An [ExportOutputListener] that ignores every event.
 */
object EmptyOutputListener : ExportOutputListener
