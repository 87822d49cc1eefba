/*
 * Derives three Booleans from the two flags; the defaults give compile and runtime true and
 * exported false.
 */
package org.melrator.cli.api

/**
 * One dependency of a source set in the lock: a Maven artifact ([id]) or a local module ([module]),
 * with its compile and runtime visibility.
 */
data class DependencyRef(
    val id: String? = null,
    val module: String? = null,
    val compileFlag: LockCompileFlag = LockCompileFlag.PRIVATE,
    val runtimeFlag: LockRuntimeFlag = LockRuntimeFlag.PUBLIC
) {
    /**
     * Compile is true for every flag except OFF, while runtime and exported are true only for
     * PUBLIC.
     */
    val compile: Boolean get() = compileFlag != LockCompileFlag.OFF
    val runtime: Boolean get() = runtimeFlag == LockRuntimeFlag.PUBLIC
    val exported: Boolean get() = compileFlag == LockCompileFlag.PUBLIC
}
