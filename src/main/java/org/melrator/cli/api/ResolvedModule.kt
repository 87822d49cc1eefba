/*
 * Bundles a module's resolved state: its location, typed and raw configuration, resolved plugins,
 * features and targets, and the names of local modules it depends on. The class is open, so it can
 * be subclassed.
 */
package org.melrator.cli.api

import com.android.tools.lightbuild.internal.api.plugin.FeatureMetadata
import com.android.tools.lightbuild.internal.api.plugin.PluginMetadata
import java.nio.file.Path
import org.melrator.cli.api.dsl.ModuleConfig

open class ResolvedModule(
    val name: String,
    val modulePath: Path,
    val config: ModuleConfig,
    val rawConfig: Map<String, Any>,
    val resolvedPlugins: List<PluginMetadata>,
    val resolvedFeatures: List<FeatureMetadata>,
    val resolvedTargets: List<ResolvedTarget>,
    val localModuleDependencies: List<String>
)
