package com.zallalix.pose

private object ModelModeSetter : (ZallaLixPoseView, String?) -> Unit {
  override fun invoke(view: ZallaLixPoseView, value: String?) {
    // A null value falls back to "base" mode; the string is not validated here.
    view.modelMode = value ?: "base"
  }
}
