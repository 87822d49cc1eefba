package org.melrator.ide.impl

import org.melrator.ide.api.FeaturePluginModel
import org.melrator.ide.api.PluginModel
import org.melrator.ide.api.SourceSetModel
import org.melrator.ide.api.TargetModel

/**
 * Implementation of [PluginModel].
 */
public data class PluginModelImpl(
    override val platform: String,
    override val type: String,
    override val metadataPath: String,
    override val targets: List<TargetModel>,
    override val sourceSets: List<SourceSetModel> = emptyList(),
    override val featurePlugins: List<FeaturePluginModel>
) : PluginModel
