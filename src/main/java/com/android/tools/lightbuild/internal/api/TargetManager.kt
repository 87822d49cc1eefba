package com.android.tools.lightbuild.internal.api

/**
 * Maps target paths (`//app`, `//app:main:apk:debug`) and commands (`build`, `test`, `run`) to the
 * targets plugins registered.
 */
interface TargetManager {
    /** Fails when the path already has a target for this command. */
    fun registerTarget(targetPath: String, command: String, target: RegisteredTarget)

    /** The targets for a path and command; a path ending in `...` matches everything below it. */
    fun getTargets(targetPath: String, command: String): List<RegisteredTarget>

    /** All targets under [prefix], keyed by path and command. */
    fun getAllTargets(prefix: String): Map<Pair<String, String>, RegisteredTarget>
}
