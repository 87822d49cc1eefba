package com.android.tools.lightbuild.internal.api

/** Default configuration action for a registered task; does nothing. */
internal object TaskContainerRegister2 : (Task) -> Unit {
  /**
   * Applying this default never alters the task; the body is empty.
   */
  override fun invoke(it: Task) {
  }
}
