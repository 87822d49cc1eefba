/*
 * Test-module plugin that maps every target to "assemble" and is configured through
 * TestModuleExtension.
 */
package org.melrator.android

class TestModulePlugin : BaseAndroidPlugin(pluginName = "Android Test Module Plugin") {
    override fun getGradleTaskNameForTarget(targetName: String): String = "assemble"

    override val extensionClass get() = TestModuleExtension::class.java

}
