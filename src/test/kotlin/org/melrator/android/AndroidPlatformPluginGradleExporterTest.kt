/*
 * Exports a Groovy build.gradle for an Android application from module YAML, a project YAML with
 * java.version 11, and a resolved-dependency lock. It then asserts the plugins, versions, android
 * blocks, Java level and dependency lines. A second export after reconfiguring compileSdk must
 * replace that block, not add a second one.
 */
package org.melrator.android

import java.io.File
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import org.melrator.core.model.applyModule

class AndroidPlatformPluginGradleExporterTest {
    @TempDir
    lateinit var dir: File

    /**
     * Re-indents a multi-line block by four spaces and drops the first line's indent, so the block
     * must appear nested one level inside an outer block. For example, "a {\n  b\n}" is sought as
     * "a {\n      b\n    }". A single line matches at any indent.
     */
    private fun assertBlock(text: String, block: String) =
        assertTrue(text.contains(block.trimIndent().prependIndent("    ").trimStart()), "missing:\n$block\nin:\n$text")

    @Test
    fun `build gradle of an android application with signing, packaging, compileSdk and its lock`() {
        // The inputs exercise quoting ("'org.t'" and "1.2" come out as 'org.t' and '1.2'), a
        // module Kotlin version different from the root's, release and preview SDK forms, ~ and
        // ${...} in signing values, keep-rule options, and an androidTest runner.
        val project = applyModule(dir, "app", """
            platform: android
            type: application
            group: "'org.t'"
            version: "1.2"
            kotlin:
              version: 2.2.0
            android:
              namespace: org.t.app
              applicationId: org.t.app
              compileSdk:
                version:
                  release:
                    apiLevel: 35
                    minorApiLevel: 1
              minSdk:
                version:
                  preview: Baklava
              versionCode: 3
              packaging:
                dev: {}
                release:
                  optimization:
                    enable: true
                    keepRules:
                      includeDefault: false
                      ignoreFrom: [com.x:y]
                  signing:
                    storeFile: ~/keys/r.jks
                    storePassword: "${'$'}{STORE_PW}"
                    keyAlias: rel
            dependencies:
              maven:
                - org.jetbrains.kotlinx:kotlinx-serialization-json:1.9.0
            tests:
              androidTest:
                runner: androidx.test.runner.AndroidJUnitRunner
        """, projectYaml = "project:\n  name: t\nmodules: [app]\nbuild:\n  java:\n    version: \"11\"\n")
        // Output versions come from the lock, not the request: 1.9.0 was requested but 1.9.1 is
        // expected. The isPlatform entry becomes a platform() line, //lib with compile public
        // becomes api project(':lib'), and the test set maps to testImplementation.
        File(dir, "app/resolved.deps").writeText("""
            sourceSets:
              main:
                - module: //lib
                  compile: public
                - id: org.jetbrains.kotlinx:kotlinx-serialization-json:1.9.1
                - id: com.x:bom:2.0
              test:
                - id: junit:junit:4.13.2
            dependencies:
              - id: org.jetbrains.kotlinx:kotlinx-serialization-json:1.9.1
                requestedVersion: 1.9.0
                resolvedVersion: 1.9.1
              - id: com.x:bom:2.0
                resolvedVersion: "2.0"
                isPlatform: true
              - id: junit:junit:4.13.2
                resolvedVersion: 4.13.2
        """.trimIndent())
        // The build file's folder is created first because the exporter also writes the manifest
        // beside it.
        val file = File(dir, ".lightbuild/gradle/app/build.gradle").apply { parentFile.mkdirs() }

        AndroidPlatformPluginGradleExporter().export(project, file)

        val text = file.readText()
        // The module's Kotlin version 2.2.0, not the root's, is expected on the serialization
        // plugin.
        assertTrue(text.startsWith("""
            plugins {
                id 'com.android.application'
                id 'org.jetbrains.kotlin.plugin.serialization' version '2.2.0'
            }

            group = 'org.t'
            version = '1.2'
        """.trimIndent()), text)
        assertBlock(text, """
            compileSdk {
                version = release(35) {
                    minorApiLevel = 1
                }
            }
            namespace 'org.t.app'
        """)
        // ~ is expected as a user.home lookup, ${STORE_PW} as an environment lookup, and the
        // runner as testInstrumentationRunner. The debug build type is expected with .debug and
        // -debug suffixes.
        assertBlock(text, """
            signingConfigs {
                release {
                    storeFile file(System.getProperty('user.home') + '/keys/r.jks')
                    storePassword System.getenv('STORE_PW')
                    keyAlias 'rel'
                }
            }
            defaultConfig {
                applicationId 'org.t.app'
                minSdk {
                    version = preview("Baklava")
                }
                versionCode 3
                testInstrumentationRunner 'androidx.test.runner.AndroidJUnitRunner'
            }
            buildTypes {
                debug {
                    applicationIdSuffix '.debug'
                    versionNameSuffix '-debug'
                    debuggable false
                }
                release {
                    debuggable false
                    optimization {
                        enable = true
                        keepRules {
                            includeDefault = false
                            ignoreFrom 'com.x:y'
                        }
                    }
                    signingConfig = signingConfigs.release
                }
            }
        """)
        assertBlock(text, """
                manifest.srcFile '../.lightbuild/gradle/app/AndroidManifest.xml'
        """)
        assertTrue(File(file.parentFile, "AndroidManifest.xml").isFile)
        // The root's java.version "11" is expected both as sourceCompatibility and in the
        // toolchain block.
        assertBlock(text, """
                sourceCompatibility JavaVersion.VERSION_11
        """)
        // This exact text fixes the order of dependency lines and keeps transitive off for every
        // non-platform jar.
        assertTrue(text.contains("""
            java {
                toolchain {
                    languageVersion = JavaLanguageVersion.of(11)
                }
            }

            dependencies {
                api project(':lib')
                implementation('org.jetbrains.kotlinx:kotlinx-serialization-json:1.9.1') { transitive = false }
                implementation platform('com.x:bom:2.0')
                testImplementation('junit:junit:4.13.2') { transitive = false }
            }
        """.trimIndent()), text)

        (project.extensions.findByName("android") as AndroidExtension)
            .configure(mapOf("compileSdk" to mapOf("version" to mapOf("beta" to mapOf("apiLevel" to 36, "betaVersion" to 2)))))
        // Re-exports over the same file after switching compileSdk to a beta level of 36 with
        // betaVersion 2.
        AndroidPlatformPluginGradleExporter().export(project, file)
        assertBlock(file.readText(), """
            compileSdk {
                version = beta(36) {
                    betaVersion = 2
                }
            }
        """)
        // Exactly one compileSdk block means the second export rewrote the file rather than
        // appending to it.
        assertEquals(1, file.readText().lines().count { it.trim() == "compileSdk {" })
    }
}
