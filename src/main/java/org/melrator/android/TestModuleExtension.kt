/*
 * Test-module settings: the base configure runs first, then testedTarget is read from the same
 * map.
 */
package org.melrator.android

class TestModuleExtension : AndroidExtension(), TestModuleConfiguration {
    override var testedTarget: String = ""

    override fun configure(config: Map<String, Any?>) {
        super.configure(config)
        // A missing or null key gives ""; any other value becomes a string through toString.
        testedTarget = config["testedTarget"]?.toString() ?: ""
    }
}
