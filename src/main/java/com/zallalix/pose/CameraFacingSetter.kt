package com.zallalix.pose

private object CameraFacingSetter : (ZallaLixPoseView, String?) -> Unit {
  override fun invoke(view: ZallaLixPoseView, value: String?) {
    // A null value resets the camera to "front" rather than keeping the previous facing.
    view.cameraFacing = value ?: "front"
  }
}
