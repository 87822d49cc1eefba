package com.android.tools.lightbuild.internal.api

import java.io.File

/** Where a problem was found; -1 means the line or column is not known. Both are 1-based. */
data class ProblemLocation(
    val file: File,
    val startLine: Int = -1,
    val startColumn: Int = -1
)
