package com.android.tools.lightbuild.internal.api.plugin

/**
 * Joins the parts into one camel-case name: the first part as it is, every later part with its
 * first letter upper-cased; empty parts are skipped.
 * `["assemble", "main", "apk", "debug"]` gives `assembleMainApkDebug`.
 */
fun List<String>.toCamelCase(): String =
    filter { it.isNotEmpty() }
        .mapIndexed { i, part -> if (i == 0) part else part.replaceFirstChar { it.uppercaseChar() } }
        .joinToString("")
