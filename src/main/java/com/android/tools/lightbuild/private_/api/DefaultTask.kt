/*
 * Gives tasks an ordered dependency set and forwards progress to a listener the host may set.
 */
package com.android.tools.lightbuild.private_.api

import com.android.tools.lightbuild.internal.api.Task

/**
 * Base class of registered tasks. Progress reports go to [progressListener], which the host sets
 * to show them; without one they are dropped.
 */
open class DefaultTask : Task {
    /**
     * A linked set keeps insertion order and drops duplicate task names.
     */
    override val dependsOn: MutableSet<String> = linkedSetOf()

    var progressListener: ((percent: Int?, message: String?) -> Unit)? = null

    /**
     * Subclasses that override this must call super, or the listener stops receiving reports.
     */
    open fun onProgress(percent: Int?, message: String?) {
        progressListener?.invoke(percent, message)
    }
}
