package com.android.tools.lightbuild.internal.api.flags

/** Process-wide switches, read from system properties. */
object Flags {
    /** `-Dlightbuild.skipSchemaValidation=true` turns off JSON-schema checks of module files. */
    val skipSchemaValidation: Boolean
        get() = System.getProperty("lightbuild.skipSchemaValidation").toBoolean()
}
