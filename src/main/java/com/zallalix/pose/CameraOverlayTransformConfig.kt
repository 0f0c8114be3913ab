/*
 * Holds the source frame size, rotation, view size, mirroring and scale mode that
 * CameraOverlayTransform reads.
 */
package com.zallalix.pose

data class CameraOverlayTransformConfig(
    val sourceWidth: Int,
    val sourceHeight: Int,
    val rotationDegrees: Int,
    val viewWidth: Int,
    val viewHeight: Int,
    val mirrored: Boolean,
    val scaleType: CameraOverlayScaleType = CameraOverlayScaleType.FIT_CENTER,
)
