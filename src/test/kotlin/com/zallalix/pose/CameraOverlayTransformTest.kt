/*
 * Checks CameraOverlayTransform for a 640x480 frame shown in a 1080x1920 view. It covers content
 * bounds under fit and fill, where the frame's top-left corner lands for each rotation and for
 * mirroring, and how out-of-range points and odd-length input come out.
 */
package com.zallalix.pose

import org.junit.Assert.assertArrayEquals
import org.junit.Test

class CameraOverlayTransformTest {
  private fun transform(rotation: Int, mirrored: Boolean, scaleType: CameraOverlayScaleType = CameraOverlayScaleType.FIT_CENTER) =
    CameraOverlayTransform(CameraOverlayTransformConfig(640, 480, rotation, 1080, 1920, mirrored, scaleType))

  @Test
  fun fitLetterboxesAndFillCropsTheRotatedFrame() {
    // Turned 90 degrees the frame is 480x640. Fit scales by min(2.25, 3) = 2.25 to 1080x1440,
    // leaving 240 above and below. Fill scales by 3 to 1440x1920 and crops 180 on each side.
    assertArrayEquals(floatArrayOf(0f, 240f, 1080f, 1680f), transform(90, false).contentBounds(), 0.01f)
    assertArrayEquals(floatArrayOf(-180f, 0f, 1260f, 1920f), transform(90, false, CameraOverlayScaleType.FILL_CENTER).contentBounds(), 0.01f)
  }

  @Test
  fun pointsAreRotatedThenMirroredAcrossTheRotatedWidth() {
    // The frame's top-left corner turns to the top-right at 90 degrees and to the bottom-left at 270.
    assertArrayEquals(floatArrayOf(1080f, 240f), transform(90, false).mapNormalized(floatArrayOf(0f, 0f)), 0.01f)
    assertArrayEquals(floatArrayOf(0f, 1680f), transform(-90, false).mapNormalized(floatArrayOf(0f, 0f)), 0.01f)
    assertArrayEquals(floatArrayOf(0f, 240f), transform(90, true).mapNormalized(floatArrayOf(0f, 0f)), 0.01f)
    // At 180 degrees the 640x480 frame fits at 1.6875 to 1080x810, with its top at 555. The
    // top-left corner lands at the bottom right, (1080, 1365).
    assertArrayEquals(floatArrayOf(1080f, 1365f), transform(180, false).mapNormalized(floatArrayOf(0f, 0f)), 0.01f)
  }

  @Test
  fun outOfRangePointsAreClampedAndAnOddTrailingValueIsLeftAtZero() {
    val mapped = transform(0, false).mapNormalized(floatArrayOf(-1f, 2f, 0.5f))
    // (-1, 2) is clamped to (0, 1), which maps to x 0 and y 555 + 810 = 1365.
    assertArrayEquals(floatArrayOf(0f, 1365f, 0f), mapped, 0.01f)
  }
}
