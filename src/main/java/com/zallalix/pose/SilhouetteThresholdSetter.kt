package com.zallalix.pose

private object SilhouetteThresholdSetter : (ZallaLixPoseView, Double?) -> Unit {
  override fun invoke(view: ZallaLixPoseView, value: Double?) {
    // A null value falls back to 0.65; the range is not clamped here.
    view.silhouetteThreshold = value ?: 0.65
  }
}
