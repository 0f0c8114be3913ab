// Stand-in for ML Kit's selfie segmenter options (com.google.mlkit:segmentation-selfie).
package com.google.mlkit.vision.segmentation.selfie

class SelfieSegmenterOptions private constructor() {
  class Builder {
    fun setDetectorMode(detectorMode: Int) = this

    fun enableRawSizeMask() = this

    fun build() = SelfieSegmenterOptions()
  }

  companion object {
    const val STREAM_MODE = 1
  }
}
