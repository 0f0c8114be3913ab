/*
 * Sets the view's target frame rate, using 8 when the value is null.
 */
package com.zallalix.pose

internal object TargetFpsSetter : (ZallaLixPoseView, Int?) -> Unit {
  override fun invoke(view: ZallaLixPoseView, value: Int?) {
    view.setTargetFps(value ?: 8)
  }
}
