package com.zallalix.pose

private object TargetFpsSetter : (ZallaLixPoseView, Int?) -> Unit {
  override fun invoke(view: ZallaLixPoseView, value: Int?) {
    // A null value falls back to 8 frames per second; the range is not checked here.
    view.targetFps = value ?: 8
  }
}
