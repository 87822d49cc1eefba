/*
 * Receives progress as a phase percentage in a Float, plus sub-task bars. addSubTask may return a
 * null handle, and removeSubTask accepts that null back. clear resets everything.
 */
package org.melrator.cli.api.progress

import com.github.ajalt.mordant.animation.progress.ProgressTask
import com.github.ajalt.mordant.widgets.progress.ProgressBarDefinition

interface ProgressSink {
    fun updatePhaseProgress(percentage: Float)
    fun addSubTask(layout: ProgressBarDefinition<String>, name: String, total: Long? = null): ProgressTask<String>?
    fun removeSubTask(task: ProgressTask<String>?)
    fun clear()
}
