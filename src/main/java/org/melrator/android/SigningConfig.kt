/*
 * Mutable signing settings; the store file, both passwords and the key alias all start null.
 */
package org.melrator.android

class SigningConfig : SigningConfiguration {
    override var storeFile: String? = null
    override var storePassword: String? = null
    override var keyAlias: String? = null
    override var keyPassword: String? = null
}
