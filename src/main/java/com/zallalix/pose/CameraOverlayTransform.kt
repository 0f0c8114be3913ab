/*
 * Maps normalized source-image points onto view pixels so an overlay lines up with a camera
 * preview. The rotated size, scale and centering offsets are all computed once from the config at
 * construction. mapNormalized then takes each point through the same steps: clamp it, scale it to
 * source pixels, rotate it, optionally mirror it, then scale and offset it into the view.
 */
package com.zallalix.pose

class CameraOverlayTransform(private val config: CameraOverlayTransformConfig) {
    // Rotation normalized into [0, 360)
    private val rotation = ((config.rotationDegrees % 360) + 360) % 360
    /**
     * Quarter turns swap width and height, so a 640x480 source at 90 degrees becomes 480 wide and
     * 640 tall.
     */
    private val rotatedWidth = if (rotation == 90 || rotation == 270) config.sourceHeight.toFloat() else config.sourceWidth.toFloat()
    private val rotatedHeight = if (rotation == 90 || rotation == 270) config.sourceWidth.toFloat() else config.sourceHeight.toFloat()
    private val scale =
        when (config.scaleType) {
            CameraOverlayScaleType.FIT_CENTER -> minOf(config.viewWidth / rotatedWidth, config.viewHeight / rotatedHeight)
            // FILL_CENTER takes the larger ratio so the content covers the view; for example,
            // 480x640 into 1080x1080 gives 2.25, where FIT_CENTER gives 1.6875.
            CameraOverlayScaleType.FILL_CENTER -> maxOf(config.viewWidth / rotatedWidth, config.viewHeight / rotatedHeight)
        }
    private val contentWidth = rotatedWidth * scale
    private val contentHeight = rotatedHeight * scale
    /**
     * Offsets center the content; they turn negative under FILL_CENTER, which pushes the overflow
     * off-screen equally on both sides.
     */
    private val offsetX = (config.viewWidth - contentWidth) * 0.5f
    private val offsetY = (config.viewHeight - contentHeight) * 0.5f

    // Maps a point in source pixel space into the rotated frame
    private fun rotate(x: Float, y: Float): Pair<Float, Float> {
        return when (rotation) {
            90 -> Pair(config.sourceHeight - y, x)
            180 -> Pair(config.sourceWidth - x, config.sourceHeight - y)
            270 -> Pair(y, config.sourceWidth - x)
            else -> Pair(x, y)
        }
    }

    fun contentBounds(): FloatArray {
        return floatArrayOf(offsetX, offsetY, offsetX + contentWidth, offsetY + contentHeight)
    }

    fun mapNormalized(points: FloatArray): FloatArray {
        val output = FloatArray(points.size)
        var offset = 0
        // Values are read as x,y pairs; an odd trailing value is left as 0 in the output.
        while (offset + 1 < points.size) {
            val x = points[offset].coerceIn(0f, 1f) * config.sourceWidth
            val y = points[offset + 1].coerceIn(0f, 1f) * config.sourceHeight
            val rotated = rotate(x, y)
            // Mirroring flips x within the rotated frame, before scaling.
            val mirroredX = if (config.mirrored) rotatedWidth - rotated.first else rotated.first
            output[offset] = offsetX + mirroredX * scale
            output[offset + 1] = offsetY + rotated.second * scale
            offset += 2
        }
        return output
    }
}
