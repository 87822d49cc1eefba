/*
 * Read-only keep-rule settings, exposed through OptimizationConfiguration.keepRules.
 */
package org.melrator.android

interface KeepRulesConfiguration {
    val includeDefault: Boolean
    val ignoreFrom: Set<String>
}
