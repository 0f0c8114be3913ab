/*
 * Passes the model mode string to the view, defaulting null to "base".
 */
package com.zallalix.pose

internal object ModelModeSetter : (ZallaLixPoseView, String?) -> Unit {
  override fun invoke(view: ZallaLixPoseView, value: String?) {
    view.setModelMode(value ?: "base")
  }
}
