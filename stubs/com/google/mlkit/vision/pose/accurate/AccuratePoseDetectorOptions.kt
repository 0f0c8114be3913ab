// Stand-in for ML Kit's accurate pose detector options (com.google.mlkit:pose-detection-accurate).
package com.google.mlkit.vision.pose.accurate

import com.google.mlkit.vision.pose.PoseDetectorOptionsBase

class AccuratePoseDetectorOptions private constructor() : PoseDetectorOptionsBase() {
  class Builder {
    fun setDetectorMode(detectorMode: Int) = this

    fun build() = AccuratePoseDetectorOptions()
  }

  companion object {
    const val STREAM_MODE = 1
  }
}
