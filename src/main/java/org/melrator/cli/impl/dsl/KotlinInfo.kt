/*
 * Pairs an optional Kotlin version with an optional JVM target and declares no supertype.
 */
package org.melrator.cli.impl.dsl

data class KotlinInfo(
    val version: String? = null,
    val jvmTarget: String? = null,
)
