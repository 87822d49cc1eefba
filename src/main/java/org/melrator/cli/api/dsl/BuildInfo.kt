/*
 * Exposes optional build settings: Java info, a Kotlin string and a JVM target, each of which may
 * be null.
 */
package org.melrator.cli.api.dsl

interface BuildInfo {
    val java: JavaInfo?
    val kotlin: String?
    val jvmTarget: String?
}
