package com.zallalix.pose

private object SilhouetteVisibilitySetter : (ZallaLixPoseView, Boolean?) -> Unit {
  override fun invoke(view: ZallaLixPoseView, value: Boolean?) {
    // A null value shows the silhouette again, since true is the default.
    view.showSilhouette = value ?: true
  }
}
