/*
 * Library plugin that maps every target name to the Gradle task "assemble".
 */
package org.melrator.android

class LibraryAndroidPlugin : BaseAndroidPlugin(pluginName = "Android Library Plugin") {
    override fun getGradleTaskNameForTarget(targetName: String): String = "assemble"
}
