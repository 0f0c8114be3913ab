package com.zallalix.pose

private object SilhouetteColorSetter : (ZallaLixPoseView, String?) -> Unit {
  override fun invoke(view: ZallaLixPoseView, value: String?) {
    // A null value restores the default hex colour instead of keeping the previous one.
    view.silhouetteColor = value ?: "#49E4D7"
  }
}
