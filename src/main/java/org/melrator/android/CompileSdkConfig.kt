/*
 * Mutable holder for compile SDK settings; every field starts null until it is assigned.
 */
package org.melrator.android

class CompileSdkConfig : CompileSdkConfiguration {
    override var release: ReleaseConfig? = null
    override var preview: String? = null
    override var canary: String? = null
    override var beta: BetaConfig? = null
}
