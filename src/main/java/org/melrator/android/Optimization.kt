/*
 * Mutable optimization settings, off by default, each with its own new KeepRules instance.
 */
package org.melrator.android

class Optimization : OptimizationConfiguration {
    override var enable: Boolean = false
    override var keepRules: KeepRules = KeepRules()
}
