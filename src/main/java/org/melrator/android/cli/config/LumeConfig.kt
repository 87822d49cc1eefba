package org.melrator.android.cli.config

import java.io.File

/**
 * What the Android CLI needs from a project's configuration.
 *
 * @property lumeVersion The Lightbuild version from `lightbuild.version` of `project.lightbuild.yaml`.
 * @property projectRoot The folder holding `project.lightbuild.yaml`.
 */
data class LumeConfig(
    val lumeVersion: String,
    val projectRoot: File,
)
