package com.zallalix.pose

private object DebugSegmentationSetter : (ZallaLixPoseView, Boolean?) -> Unit {
  override fun invoke(view: ZallaLixPoseView, value: Boolean?) {
    // A null value switches debug segmentation off, since false is the default.
    view.debugSegmentation = value ?: false
  }
}
