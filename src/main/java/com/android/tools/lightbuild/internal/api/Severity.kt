/*
 * Severities run from least to most serious; reporters treat ERROR and FATAL alike.
 */
package com.android.tools.lightbuild.internal.api

/** How serious a reported problem is; ERROR and FATAL fail the operation. */
enum class Severity {
    INFO, WARNING, ERROR, FATAL
}
