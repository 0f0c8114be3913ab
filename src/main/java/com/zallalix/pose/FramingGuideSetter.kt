/*
 * Sets framing guide visibility on the view, treating null as true.
 */
package com.zallalix.pose

internal object FramingGuideSetter : (ZallaLixPoseView, Boolean?) -> Unit {
  override fun invoke(view: ZallaLixPoseView, value: Boolean?) {
    view.setShowFramingGuide(value ?: true)
  }
}
