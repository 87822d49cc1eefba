/*
 * Mutable keep-rule settings that include default rules and ignore nothing until changed.
 */
package org.melrator.android

class KeepRules : KeepRulesConfiguration {
    override var includeDefault: Boolean = true
    override var ignoreFrom: Set<String> = setOf()
}
