/*
 * Draws the latest body silhouette over the camera image. updateContour stores a normalised
 * contour together with its source frame geometry. onDraw then maps the points through a
 * CameraOverlayTransform sized to the view at draw time, and paints the closed path as an optional
 * glow, a translucent fill and a stroke. markMissing, opacity and the delayed clearRunnable share
 * lostAt to hold, then fade, a lost contour; a new contour or clearImmediately cancels that. The
 * setters only change colour or visibility flags and redraw.
 */
package com.zallalix.pose

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.os.SystemClock
import android.view.View

/**
 * Draws the last silhouette contour as a filled and stroked path, mapped onto this view by
 * CameraOverlayTransform. A lost contour is held for holdDurationMs, then faded out over
 * fadeDurationMs.
 */
internal class SilhouetteOverlayView(context: Context) : View(context) {
    /**
     * Supplies holdDurationMs and fadeDurationMs, which are read both when a loss starts and on
     * every faded draw.
     */
    private val maskConfig = SilhouetteMaskConfig()
    /**
     * A single path is rewound and refilled on every draw rather than allocated anew.
     */
    private val path = Path()
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val strokePaint = strokePaint(STROKE_WIDTH)
    /**
     * The glow is the stroke at four times the width (24 px against 6), drawn beneath the fill.
     */
    private val glowPaint = strokePaint(STROKE_WIDTH * 4f)
    /**
     * The debug paint is never passed through withColor, so it stays opaque magenta even during a
     * fade.
     */
    private val debugPaint = strokePaint(2f).apply { color = Color.MAGENTA }
    /**
     * Keeping one runnable instance lets removeCallbacks cancel exactly the pending clear.
     */
    private val clearRunnable = Runnable { clearImmediately() }
    private var contour: SilhouetteContour? = null
    private var source: CameraOverlayTransformConfig? = null
    private var color = Color.parseColor("#49E4D7")
    private var glowEnabled = true
    private var silhouetteEnabled = true
    private var showSilhouette = true
    private var debugEnabled = false
    /**
     * 0 means no loss is in progress. Otherwise it holds the uptime in ms at which markMissing
     * began the hold.
     */
    private var lostAt = 0L

    /**
     * How long the last onDraw took, in ms. It is updated even when nothing was drawn.
     */
    var lastRenderMs = 0.0
        private set

    /**
     * A fresh contour cancels any pending clear and ends a fade, so it is shown at full opacity.
     * The state argument is not read here.
     */
    fun updateContour(
        contour: SilhouetteContour,
        state: SilhouetteVisualState,
        mirrorX: Boolean,
        sourceWidth: Int,
        sourceHeight: Int,
        rotationDegrees: Int,
        scaleType: CameraOverlayScaleType,
    ) {
        removeCallbacks(clearRunnable)
        this.contour = contour
        // The view size is filled in when drawing.
        source = CameraOverlayTransformConfig(sourceWidth, sourceHeight, rotationDegrees, 0, 0, mirrorX, scaleType)
        lostAt = 0L
        invalidate()
    }

    /**
     * LOST holds the contour, then fades it; any other state clears it at once, unless a lost
     * contour is still fading.
     */
    fun markMissing(state: SilhouetteVisualState) {
        // Returns if a fade is already running, so repeated LOST calls don't restart the timer.
        // Also returns if there is nothing to hide.
        if (lostAt != 0L || contour == null) return
        if (state != SilhouetteVisualState.LOST) {
            clearImmediately()
            return
        }
        lostAt = SystemClock.uptimeMillis()
        // The final clear is due after hold plus fade. For a 300 ms hold and a 200 ms fade, the
        // contour disappears 500 ms after the loss.
        postDelayed(clearRunnable, maskConfig.holdDurationMs + maskConfig.fadeDurationMs)
        // This first redraw starts the fade loop that onDraw keeps going with
        // postInvalidateOnAnimation.
        invalidate()
    }

    fun clearImmediately() {
        // Cancels the scheduled clear so it cannot fire later against a newer contour.
        removeCallbacks(clearRunnable)
        contour = null
        lostAt = 0L
        invalidate()
    }

    fun setSilhouetteColor(value: String) {
        // Color.parseColor throws IllegalArgumentException on an unparsable string, and the
        // previous colour stays in place.
        color = Color.parseColor(value)
        invalidate()
    }

    fun setGlowEnabled(value: Boolean) {
        glowEnabled = value
        invalidate()
    }

    fun setSilhouetteEnabled(value: Boolean) {
        silhouetteEnabled = value
        invalidate()
    }

    fun setShowSilhouette(value: Boolean) {
        showSilhouette = value
        invalidate()
    }

    fun setDebugEnabled(value: Boolean) {
        debugEnabled = value
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val startedAt = System.nanoTime()
        val contour = contour
        val source = source
        // Draws only when a contour and its geometry are present, both visibility flags are on and
        // the view has been laid out. Otherwise only lastRenderMs is updated.
        if (contour != null && source != null && silhouetteEnabled && showSilhouette && width > 0 && height > 0) {
            val transform = CameraOverlayTransform(source.copy(viewWidth = width, viewHeight = height))
            // The result is a flat array of x, y pairs in view pixels.
            val points = transform.mapNormalized(contour.points)
            path.rewind()
            // Walks the array two values at a time: the first pair starts the path and each later
            // pair adds a line.
            for (offset in points.indices step 2) {
                if (offset == 0) path.moveTo(points[0], points[1]) else path.lineTo(points[offset], points[offset + 1])
            }
            // Closing joins the last point back to the first, so both fill and stroke follow a
            // closed outline.
            path.close()
            val opacity = opacity()
            // At opacity 1 with an opaque colour, the layers get alphas of 90 for glow, 72 for
            // fill and 255 for stroke. At opacity 0.5 they get 45, 36 and 127.
            if (glowEnabled) canvas.drawPath(path, glowPaint.withColor(GLOW_ALPHA * opacity))
            canvas.drawPath(path, fillPaint.withColor(FILL_ALPHA * opacity))
            canvas.drawPath(path, strokePaint.withColor(255 * opacity))
            // The content bounds and the mapped points are drawn unfaded. ZallaLixPoseViewTest
            // shows this only takes effect in debuggable apps.
            if (debugEnabled) {
                val bounds = transform.contentBounds()
                canvas.drawRect(bounds[0], bounds[1], bounds[2], bounds[3], debugPaint)
                canvas.drawPoints(points, debugPaint)
            }
            // While fading, each draw asks for another frame, so opacity keeps falling with no new
            // calls. The loop ends when clearRunnable removes the contour.
            if (lostAt != 0L) postInvalidateOnAnimation()
        }
        lastRenderMs = (System.nanoTime() - startedAt) / 1_000_000.0
    }

    // 1 while the contour is live or held, then falling to 0 over the fade.
    private fun opacity(): Float {
        if (lostAt == 0L) return 1f
        // This goes negative during the hold and is clamped to 1. For a 300 ms hold and a 200 ms
        // fade, 400 ms after the loss it is 100, giving 1 - 100/200 = 0.5.
        val fading = SystemClock.uptimeMillis() - lostAt - maskConfig.holdDurationMs
        return (1f - fading.toFloat() / maskConfig.fadeDurationMs).coerceIn(0f, 1f)
    }

    /**
     * Mutates the shared paint, so it has to run right before each draw. The colour's own alpha is
     * scaled: colour alpha 128 with alpha 72 gives 36.
     */
    private fun Paint.withColor(alpha: Float) = apply {
        color = this@SilhouetteOverlayView.color
        this.alpha = (Color.alpha(this@SilhouetteOverlayView.color) * alpha / 255f).toInt()
    }

    private companion object {
        const val STROKE_WIDTH = 6f
        const val FILL_ALPHA = 72f
        const val GLOW_ALPHA = 90f

        fun strokePaint(width: Float) = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = width
            strokeJoin = Paint.Join.ROUND
        }
    }
}
