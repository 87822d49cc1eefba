/*
 * Value object carrying only an id, with data-class equality on it.
 */
package org.melrator.ide.impl

import org.melrator.ide.api.FeaturePluginModel

data class FeaturePluginModelImpl(
    override val id: String,
) : FeaturePluginModel
