/*
 * Identifies one feature plugin listed by a PluginModel.
 */
package org.melrator.ide.api

interface FeaturePluginModel {
        val id: String
    }
