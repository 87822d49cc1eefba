/*
 * Derives a context for a config from the user's Lightbuild home.
 */
package org.melrator.android.cli.context

import com.android.tools.lightbuild.internal.api.util.LumePaths
import java.io.File
import org.melrator.android.cli.config.LumeConfig

object LumeContextFactory {
    /**
     * The user's Lightbuild home, `~/.lightbuild`: it holds one distribution folder per version,
     * `default-logging.properties` and a user's `logging.properties`.
     */
    fun lumeHome(): File = File(System.getProperty("user.home"), LumePaths.DOT_LUME_FOLDER)

    /**
     * The distribution is [sdkPath] when given, else `<home>/<version>`. Gradle context and
     * Android root stay unset; callers that need them build a [LumeContext] themselves.
     */
    fun createContext(config: LumeConfig, sdkPath: File?): LumeContext {
        val home = lumeHome()
        // homePath is always the user's home, even when sdkPath is given, so logging properties
        // are looked for there.
        return LumeContext(config, sdkPath ?: File(home, config.lumeVersion), home)
    }
}
