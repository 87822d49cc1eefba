/*
 * Mutable packaging profile; by default it is not debuggable, optimization is off, and there is no
 * signing or output.
 */
package org.melrator.android

class Profile : PackagingConfiguration {
    override var debuggable: Boolean = false
    override var optimization: Optimization = Optimization()
    override var signing: SigningConfig? = null
    override var output: String? = null
}
