/*
 * Holds one silhouette outline with its coverage, confidence, frame-edge contact and mask size.
 */
package com.zallalix.pose

internal data class SilhouetteContour(
    val points: FloatArray,
    val coverage: Float,
    val averageConfidence: Float,
    val touchesFrameEdge: Boolean,
    val maskWidth: Int,
    val maskHeight: Int,
)
