/*
 * Mutable BetaConfiguration; apiLevel starts at 0, optional fields null.
 */
package org.melrator.android

class BetaConfig : BetaConfiguration {
    override var apiLevel: Int = 0

    override var minorApiLevel: Int? = null

    override var betaVersion: Int? = null
}
