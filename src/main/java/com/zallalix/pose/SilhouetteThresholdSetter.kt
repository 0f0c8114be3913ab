/*
 * Sets the silhouette threshold on the view, substituting 0.65 for null.
 */
package com.zallalix.pose

internal object SilhouetteThresholdSetter : (ZallaLixPoseView, Double?) -> Unit {
  override fun invoke(view: ZallaLixPoseView, value: Double?) {
    view.setSilhouetteThreshold(value ?: 0.65)
  }
}
