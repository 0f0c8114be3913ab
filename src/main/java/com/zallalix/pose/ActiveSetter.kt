/*
 * Applies the active prop to the view, treating null as true.
 */
package com.zallalix.pose

internal object ActiveSetter : (ZallaLixPoseView, Boolean?) -> Unit {
  override fun invoke(view: ZallaLixPoseView, value: Boolean?) {
    view.setActive(value ?: true)
  }
}
