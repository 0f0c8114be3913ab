/*
 * Sets the view's minimum confidence, substituting 0.5 when the value is null.
 */
package com.zallalix.pose

internal object MinConfidenceSetter : (ZallaLixPoseView, Double?) -> Unit {
  override fun invoke(view: ZallaLixPoseView, value: Double?) {
    view.setMinConfidence(value ?: 0.5)
  }
}
