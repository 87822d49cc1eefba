/*
 * Read-only packaging settings that combine debuggability, optimization, optional signing and an
 * output value.
 */
package org.melrator.android

interface PackagingConfiguration {
    val debuggable: Boolean
    val optimization: OptimizationConfiguration
    val signing: SigningConfiguration?
    val output: String?
}
