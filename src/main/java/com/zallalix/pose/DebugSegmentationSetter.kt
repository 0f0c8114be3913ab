/*
 * Sets debug segmentation on the view; a null value becomes false.
 */
package com.zallalix.pose

internal object DebugSegmentationSetter : (ZallaLixPoseView, Boolean?) -> Unit {
  override fun invoke(view: ZallaLixPoseView, value: Boolean?) {
    view.setDebugSegmentation(value ?: false)
  }
}
