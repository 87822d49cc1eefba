package com.android.tools.lightbuild.internal.api

/** Default configuration action for a registered task; does nothing. */
internal object TaskContainerRegister1 : (Task) -> Unit {
  /**
   * Empty body, so a task registered without its own action stays unchanged.
   */
  override fun invoke(it: Task) {
  }
}
