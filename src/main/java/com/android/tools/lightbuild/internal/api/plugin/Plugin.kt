/*
 * Hosts call initialize and then apply for each applied plugin, passing the same project and
 * capability to both.
 */
package com.android.tools.lightbuild.internal.api.plugin

import com.android.tools.lightbuild.internal.api.Project

/**
 * A platform or feature plugin. The host calls [initialize] with the module's raw configuration,
 * then [apply], which registers the plugin's tasks and targets on the project.
 */
interface Plugin {
    fun initialize(project: Project, metadata: CapabilityType, rawConfig: Map<String, Any>)

    fun apply(project: Project, metadata: CapabilityType)
}
