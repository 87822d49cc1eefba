/*
 * Android configuration extended with the name of the target under test.
 */
package org.melrator.android

interface TestModuleConfiguration : AndroidConfiguration {
    val testedTarget: String
}
