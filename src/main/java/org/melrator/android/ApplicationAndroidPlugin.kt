/*
 * Maps the apk target to the assemble task and every other target name to bundle.
 */
package org.melrator.android

class ApplicationAndroidPlugin : BaseAndroidPlugin(pluginName = "Android Application Plugin") {
    
    override fun getGradleTaskNameForTarget(targetName: String): String {
        return when (targetName) {
            "apk" -> "assemble"
            else -> "bundle"
        }
    }
}
