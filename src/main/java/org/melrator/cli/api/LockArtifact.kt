/*
 * Records one locked artifact's URL, SHA-256 digest, cache path and optional extracted value.
 */
package org.melrator.cli.api

data class LockArtifact(val url: String, val sha256: String, val cachePath: String, val extracted: String? = null)
