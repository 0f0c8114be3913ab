/*
 * Passes the reset token to the view, using 0 when null.
 */
package com.zallalix.pose

internal object ResetTokenSetter : (ZallaLixPoseView, Int?) -> Unit {
  override fun invoke(view: ZallaLixPoseView, value: Int?) {
    view.setResetToken(value ?: 0)
  }
}
