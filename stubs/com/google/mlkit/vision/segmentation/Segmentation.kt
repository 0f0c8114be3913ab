// Stand-in for ML Kit's selfie segmentation (com.google.mlkit:segmentation-selfie), whose model is
// not served here: the mask is the frame's luma over 255, as native-order floats at frame size.
package com.google.mlkit.vision.segmentation

import com.google.android.gms.tasks.Task
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.detect
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import java.io.Closeable
import java.nio.ByteBuffer
import java.nio.ByteOrder

object Segmentation {
  @JvmStatic
  fun getClient(options: SelfieSegmenterOptions): Segmenter = Segmenter()
}

class Segmenter internal constructor() : Closeable {
  @Volatile
  private var closed = false

  fun process(image: InputImage): Task<SegmentationMask> = detect(closed, "segmenter", image) { luma ->
    val buffer = ByteBuffer.allocateDirect(image.width * image.height * Float.SIZE_BYTES).order(ByteOrder.nativeOrder())
    for (y in 0 until image.height) {
      for (x in 0 until image.width) buffer.putFloat(luma(x, y) / 255f)
    }
    buffer.rewind()
    SegmentationMask(buffer, image.width, image.height)
  }

  override fun close() {
    closed = true
  }
}

class SegmentationMask internal constructor(val buffer: ByteBuffer, val width: Int, val height: Int)
