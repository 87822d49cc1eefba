/*
 * Lazily parses the project's configuration into a Lume context and builds an executor from that
 * context; nothing is parsed at construction, and the first access to either property does the
 * parsing.
 */
package org.melrator.android.cli

import java.io.File
import org.melrator.android.cli.config.LumeConfigParser
import org.melrator.android.cli.context.LumeContextFactory
import org.melrator.android.cli.distribution.LumeDistributionDownloader

class LumeAndroidCli(
    projectDir: File,
    val lumeSdkPath: File? = null,
    val distributionDownloader: LumeDistributionDownloader,
    val invokedFromIde: Boolean = false,
) {
    /**
     * The resolved Lume context derived from the configuration file and the environment.
     */
    val config by lazy {
        LumeContextFactory.createContext(
            LumeConfigParser.parseProjectConfig(projectDir),
            lumeSdkPath,
        )
    }

    /**
     * Reading this property first also initializes config, so configuration parse errors show up
     * here.
     */
    val executor by lazy { LumeExecutor(config, distributionDownloader, invokedFromIde) }
}
