/*
 * Enables or disables the silhouette on the view; null means enabled.
 */
package com.zallalix.pose

internal object SilhouetteEnabledSetter : (ZallaLixPoseView, Boolean?) -> Unit {
  override fun invoke(view: ZallaLixPoseView, value: Boolean?) {
    view.setSilhouetteEnabled(value ?: true)
  }
}
