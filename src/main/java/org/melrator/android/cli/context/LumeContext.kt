package org.melrator.android.cli.context

import java.io.File
import org.melrator.android.cli.config.LumeConfig

/**
 * Everything the executor needs to run the daemon of one distribution for one project.
 *
 * @property distributionPath The folder holding the `lightbuild-daemon` binary of the version.
 * @property homePath The folder where `default-logging.properties` is looked for.
 * @property gradleContext Gradle settings passed on to the daemon as flags, if any.
 * @property androidRoot Set as `ANDROID_PREFS_ROOT` for the daemon, if given.
 */
data class LumeContext(
    val config: LumeConfig,
    val distributionPath: File,
    val homePath: File,
    val gradleContext: LumeGradleContext? = null,
    val androidRoot: File? = null,
)

/** Gradle settings handed to the daemon; each one set becomes one flag. */
data class LumeGradleContext(
    val gradleDistribution: File? = null,
    val gradleUserHomeDir: File? = null,
    val offlineRepos: List<File> = emptyList(),
    val gradleKotlinInProcessStrategy: Boolean = false,
)
