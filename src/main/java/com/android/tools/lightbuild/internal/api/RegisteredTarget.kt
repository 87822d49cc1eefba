package com.android.tools.lightbuild.internal.api

import com.android.tools.lightbuild.internal.api.plugin.Target

/**
 * A target a plugin registered: the task that makes it, named as the plugin qualified it, and the
 * files it produces, relative to the project directory.
 */
class RegisteredTarget(
    val project: Project,
    val targetManifest: Target,
    val taskName: String,
    val outputs: List<String> = emptyList(),
    val description: String,
)
