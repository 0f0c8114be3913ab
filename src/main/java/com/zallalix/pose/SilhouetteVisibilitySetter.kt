/*
 * Sets silhouette visibility on the view, treating a null value as true.
 */
package com.zallalix.pose

internal object SilhouetteVisibilitySetter : (ZallaLixPoseView, Boolean?) -> Unit {
  override fun invoke(view: ZallaLixPoseView, value: Boolean?) {
    view.setShowSilhouette(value ?: true)
  }
}
