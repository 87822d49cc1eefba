/*
 * One plugin of a module, with its targets, source sets and feature plugins.
 */
package org.melrator.ide.api

interface PluginModel {
    val platform: String
    val type: String
    val metadataPath: String
    val targets: List<TargetModel>
    val sourceSets: List<SourceSetModel>
    val featurePlugins: List<FeaturePluginModel>
}
