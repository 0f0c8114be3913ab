/*
 * Passes the camera facing string to the view, using "front" when null.
 */
package com.zallalix.pose

internal object CameraFacingSetter : (ZallaLixPoseView, String?) -> Unit {
  override fun invoke(view: ZallaLixPoseView, value: String?) {
    view.setCameraFacing(value ?: "front")
  }
}
