package com.zallalix.pose

private object ResetTokenSetter : (ZallaLixPoseView, Int?) -> Unit {
  override fun invoke(view: ZallaLixPoseView, value: Int?) {
    // A null value sets the token to 0 rather than leaving it unchanged.
    view.resetToken = value ?: 0
  }
}
