/*
 * Read-only signing settings; each of the four values may be null.
 */
package org.melrator.android

interface SigningConfiguration {
    val storeFile: String?
    val storePassword: String?
    val keyAlias: String?
    val keyPassword: String?
}
