/*
 * Sets the silhouette glow flag on the view, treating null as true.
 */
package com.zallalix.pose

internal object SilhouetteGlowSetter : (ZallaLixPoseView, Boolean?) -> Unit {
  override fun invoke(view: ZallaLixPoseView, value: Boolean?) {
    view.setSilhouetteGlowEnabled(value ?: true)
  }
}
