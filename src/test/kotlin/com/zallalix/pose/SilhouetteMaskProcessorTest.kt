/*
 * Feeds SilhouetteMaskProcessor 40x40 float masks: background 0.1 with rectangles set to chosen
 * confidences. The tests check that the largest component gives a 128-point normalised contour
 * with its coverage, mean confidence and frame-edge flag. They check that too small, too large or
 * short input gives null. They also check that a component kept from the previous frame passes at
 * a weaker threshold until reset, or until the thresholds are changed.
 */
package com.zallalix.pose

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class SilhouetteMaskProcessorTest {
  // A 40x40 mask at 0.1 with each rectangle (left, top, right, bottom; exclusive) at its value.
  private fun mask(vararg blobs: Pair<IntArray, Float>, size: Int = 40): ByteBuffer {
    // Four bytes per float in native order. Where rectangles overlap, the last one listed wins,
    // through lastOrNull.
    val buffer = ByteBuffer.allocate(size * size * 4).order(ByteOrder.nativeOrder())
    for (y in 0 until size) for (x in 0 until size) {
      buffer.putFloat(blobs.lastOrNull { (r, _) -> x >= r[0] && y >= r[1] && x < r[2] && y < r[3] }?.second ?: 0.1f)
    }
    return buffer
  }

  @Test
  fun theLargestComponentGivesANormalizedContourWithItsCoverage() {
    // A 20x30 body and a 4x4 speck; only the larger component should shape the contour.
    val contour = SilhouetteMaskProcessor().process(mask(intArrayOf(10, 5, 30, 35) to 0.9f, intArrayOf(2, 2, 6, 6) to 0.9f), 40, 40)!!
    // Closing grows the 20x30 rectangle by a pixel a side, less its four corners.
    assertEquals((22 * 32 - 4) / 1600f, contour.coverage, 0.001f)
    // The pixels that closing added count at their own confidence.
    assertEquals((600 * 0.9f + 100 * 0.1f) / 700, contour.averageConfidence, 0.001f)
    assertFalse(contour.touchesFrameEdge)
    assertEquals(128 * 2, contour.points.size)
    val xs = contour.points.filterIndexed { index, _ -> index % 2 == 0 }
    val ys = contour.points.filterIndexed { index, _ -> index % 2 == 1 }
    // The body covers columns 10 to 30 and rows 5 to 35. The expected extremes are 9/40 = 0.225,
    // 31/40 = 0.775, 4/40 = 0.1 and 36/40 = 0.9, one pixel further out, as closing grows it.
    assertEquals(0.225f, xs.min(), 0.02f)
    assertEquals(0.775f, xs.max(), 0.02f)
    assertEquals(0.1f, ys.min(), 0.02f)
    assertEquals(0.9f, ys.max(), 0.02f)
  }

  @Test
  fun aComponentAtTheBorderTouchesTheFrameEdge() {
    // The rectangle now reaches row 40, the bottom edge of the frame.
    assertTrue(SilhouetteMaskProcessor().process(mask(intArrayOf(10, 5, 30, 40) to 0.9f), 40, 40)!!.touchesFrameEdge)
  }

  @Test
  fun areasOutsideTheRatioBoundsAndShortBuffersGiveNoContour() {
    val processor = SilhouetteMaskProcessor()
    // The rectangle covers 16 of 1600 pixels (1%), the full frame covers 100%, the 16-byte buffer
    // is far short of 40*40*4 bytes, and the last case gives a width of 1 for a 40x40 mask; each
    // gives null.
    assertNull(processor.process(mask(intArrayOf(10, 10, 14, 14) to 0.9f), 40, 40))
    assertNull(processor.process(mask(intArrayOf(0, 0, 40, 40) to 0.9f), 40, 40))
    assertNull(processor.process(ByteBuffer.allocate(16), 40, 40))
    assertNull(processor.process(mask(intArrayOf(10, 5, 30, 35) to 0.9f), 1, 40))
  }

  @Test
  fun hysteresisKeepsLastFramesComponentDownToTheWeakThreshold() {
    val weak = mask(intArrayOf(10, 5, 30, 35) to 0.58f)
    // 0.58 alone, on a processor that has seen nothing, yields no contour.
    assertNull(SilhouetteMaskProcessor().process(weak, 40, 40))

    val processor = SilhouetteMaskProcessor()
    assertNotNull(processor.process(mask(intArrayOf(10, 5, 30, 35) to 0.9f), 40, 40))
    // After a strong frame, the same weak mask is accepted.
    assertNotNull(processor.process(weak, 40, 40))
    processor.reset()
    assertNull(processor.process(weak, 40, 40))

    // Moving the thresholds as the view's silhouetteThreshold does lets the weak mask through.
    processor.config = processor.config.copy(strongThreshold = 0.5f, weakThreshold = 0.37f)
    assertNotNull(processor.process(weak, 40, 40))
  }
}
