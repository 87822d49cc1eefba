/*
 * Read-only optimization settings: an on/off flag plus a keep-rule configuration.
 */
package org.melrator.android

interface OptimizationConfiguration {
    val enable: Boolean
    val keepRules: KeepRulesConfiguration
}
