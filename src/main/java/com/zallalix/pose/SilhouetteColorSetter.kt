/*
 * Sets the silhouette color string on the view, with a default when null.
 */
package com.zallalix.pose

internal object SilhouetteColorSetter : (ZallaLixPoseView, String?) -> Unit {
  override fun invoke(view: ZallaLixPoseView, value: String?) {
    view.setSilhouetteColor(value ?: "#49E4D7")
  }
}
