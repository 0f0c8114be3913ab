// Stand-in for ML Kit's base pose detector options (com.google.mlkit:pose-detection).
package com.google.mlkit.vision.pose.defaults

import com.google.mlkit.vision.pose.PoseDetectorOptionsBase

class PoseDetectorOptions private constructor() : PoseDetectorOptionsBase() {
  class Builder {
    fun setDetectorMode(detectorMode: Int) = this

    fun build() = PoseDetectorOptions()
  }

  companion object {
    const val STREAM_MODE = 1
  }
}
