/*
 * Forwards the analysis-only fallback prop to the view, defaulting null to true.
 */
package com.zallalix.pose

internal object AnalysisOnlyFallbackSetter : (ZallaLixPoseView, Boolean?) -> Unit {
  override fun invoke(view: ZallaLixPoseView, value: Boolean?) {
    view.setAnalysisOnlyFallbackEnabled(value ?: true)
  }
}
