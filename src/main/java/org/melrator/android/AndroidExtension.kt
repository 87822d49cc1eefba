/*
 * Holds Android build settings and fills them in configure from a loosely typed map. Each SDK
 * entry must be a nested map under a version key, and is parsed into a typed config object. Scalar
 * fields are read through toString and then parsed. The packaging map becomes named Profile
 * objects with optional optimization and signing sections. Construction defaults stay until
 * configure overwrites them.
 */
package org.melrator.android

import com.android.tools.lightbuild.private_.api.ConfigurableExtension

open class AndroidExtension : AndroidConfiguration, ConfigurableExtension {
    /**
     * Stays 0 until configure stores a CompileSdkConfig; it is typed Any, so readers must check
     * its type.
     */
    override var compileSdk: Any = 0
    override var minSdk: Any = 0
    override var targetSdk: Any = 0
    override var namespace: String = ""
    override var applicationId: String = ""
    override var versionCode: Int = 0
    override var versionName: String = ""
    /**
     * Used when configure never sees packaging; a supplied packaging map replaces it wholesale, so
     * defining only a release profile drops this debug entry.
     */
    override var packaging: Map<String, Profile> = mapOf(
        "debug" to Profile().apply {
            output = "apk"
            debuggable = true
        }
    )

    override fun configure(config: Map<String, Any?>) {
        // A missing or null compileSdk keeps the current value. The let block runs only for
        // non-null values, so the second branch catches every non-map value: compileSdk: 34
        // throws.
        config["compileSdk"]?.let { compileSdkObj ->
            when {
                compileSdkObj is Map<*, *> -> {
                    val compileSdkConfig = CompileSdkConfig()
                    
                    (compileSdkObj["version"] as? Map<*, *>)?.let { versionMap ->
                        (versionMap["release"] as? Map<*, *>)?.let { releaseMap ->
                            compileSdkConfig.release = ReleaseConfig().apply {
                                // A missing or non-integer apiLevel becomes 0 ("34" gives 34,
                                // "34.1" gives 0), while the minor and extension levels stay null
                                // instead.
                                apiLevel = releaseMap["apiLevel"]?.toString()?.toIntOrNull() ?: 0
                                minorApiLevel = releaseMap["minorApiLevel"]?.toString()?.toIntOrNull()
                                sdkExtension = releaseMap["sdkExtension"]?.toString()?.toIntOrNull()
                            }
                        }
                        compileSdkConfig.preview = versionMap["preview"]?.toString()
                        compileSdkConfig.canary = versionMap["canary"]?.toString()
                        (versionMap["beta"] as? Map<*, *>)?.let { betaMap ->
                            compileSdkConfig.beta = BetaConfig().apply {
                                apiLevel = betaMap["apiLevel"]?.toString()?.toIntOrNull() ?: 0
                                minorApiLevel = betaMap["minorApiLevel"]?.toString()?.toIntOrNull()
                                betaVersion = betaMap["betaVersion"]?.toString()?.toIntOrNull()
                            }
                        }
                    }
                    // A map without a version key still stores an empty CompileSdkConfig,
                    // replacing any earlier value.
                    compileSdk = compileSdkConfig
                }
                compileSdkObj != null -> {
                    throw IllegalArgumentException("compileSdk must be a map with 'version' field. Simple integer format is no longer supported.")
                }
            }
        }
        
        // Parsed like compileSdk, but only the release apiLevel and preview are read; other
        // version keys are ignored.
        config["minSdk"]?.let { minSdkObj ->
            when {
                minSdkObj is Map<*, *> -> {
                    val minSdkConfig = MinSdkConfig()
                    
                    (minSdkObj["version"] as? Map<*, *>)?.let { versionMap ->
                        (versionMap["release"] as? Map<*, *>)?.let { releaseMap ->
                            minSdkConfig.release = ReleaseConfig().apply {
                                apiLevel = releaseMap["apiLevel"]?.toString()?.toIntOrNull() ?: 0
                            }
                        }
                        minSdkConfig.preview = versionMap["preview"]?.toString()
                    }
                    minSdk = minSdkConfig
                }
                minSdkObj != null -> {
                    throw IllegalArgumentException("minSdk must be a map with a 'version' field. Simple integer values are no longer supported.")
                }
            }
        }
        
        config["targetSdk"]?.let { targetSdkObj ->
            when {
                targetSdkObj is Map<*, *> -> {
                    val targetSdkConfig = TargetSdkConfig()
                    
                    (targetSdkObj["version"] as? Map<*, *>)?.let { versionMap ->
                        (versionMap["release"] as? Map<*, *>)?.let { releaseMap ->
                            targetSdkConfig.release = ReleaseConfig().apply {
                                apiLevel = releaseMap["apiLevel"]?.toString()?.toIntOrNull() ?: 0
                            }
                        }
                        targetSdkConfig.preview = versionMap["preview"]?.toString()
                    }
                    targetSdk = targetSdkConfig
                }
                targetSdkObj != null -> {
                    throw IllegalArgumentException("targetSdk must be a map with a 'version' field. Simple integer values are no longer supported.")
                }
            }
        }
        
        namespace = config["namespace"]?.toString().orEmpty()
        // Unlike the SDK fields, these reset when their key is missing: strings become empty and
        // versionCode becomes 0, so a later configure call clears earlier values. A non-numeric
        // versionCode such as "1a" also gives 0.
        applicationId = config["applicationId"]?.toString().orEmpty()
        versionCode = config["versionCode"]?.toString()?.toIntOrNull() ?: 0
        versionName = config["versionName"]?.toString().orEmpty()
        
        (config["packaging"] as? Map<*, *>)?.let { packagingConfig ->
            packaging = packagingConfig.mapNotNull { (key, value) ->
                val profileName = key as String
                // A non-string key or a non-map profile value makes these casts throw, so no
                // profile from this map is stored.
                val profileMap = value as Map<*, *>
                
                val profile = Profile().apply {
                    // Debuggable comes from the name alone, so only a profile called debug is
                    // debuggable; output is not set from the map.
                    debuggable = profileName == "debug"
                    
                    (profileMap["optimization"] as? Map<*, *>)?.let { optMap ->
                        optimization.apply {
                            // toBoolean is true only for "true" in any letter case, so "yes" or a
                            // missing enable gives false.
                            enable = optMap["enable"]?.toString()?.toBoolean() ?: false
                            
                            (optMap["keepRules"] as? Map<*, *>)?.let { keepRulesMap ->
                                keepRules.apply {
                                    // Defaults to true when absent, and any value other than
                                    // "true" sets it false; ignoreFrom takes each list element's
                                    // text, and repeated entries collapse in the set.
                                    includeDefault = keepRulesMap["includeDefault"]?.toString()?.toBoolean() ?: true
                                    
                                    (keepRulesMap["ignoreFrom"] as? List<*>)?.let { list ->
                                        ignoreFrom = list.map { it.toString() }.toSet()
                                    }
                                }
                            }
                        }
                    }

                    (profileMap["signing"] as? Map<*, *>)?.let { signingConfigMap ->
                        val inlineSigning = SigningConfig()
                        // Each signing field stays null when its key is missing.
                        inlineSigning.storeFile = signingConfigMap["storeFile"]?.toString()
                        inlineSigning.storePassword = signingConfigMap["storePassword"]?.toString()
                        inlineSigning.keyAlias = signingConfigMap["keyAlias"]?.toString()
                        inlineSigning.keyPassword = signingConfigMap["keyPassword"]?.toString()
                        
                        signing = inlineSigning
                    }
                }
                
                profileName to profile
            }.toMap()
        }
        
        // An empty packaging map falls back to the single debug apk profile, so packaging is never
        // empty after configure returns.
        if (packaging.isEmpty()) {
            packaging = mapOf(
                "debug" to Profile().apply { output = "apk"; debuggable = true }
            )
        }
    }
}
