/*
 * Converts an ML Kit pose into a string-keyed map. Each landmark found becomes a small map holding
 * its output index, its position scaled to 0..1 by image size, its raw depth and its likelihood.
 * These entries are then wrapped with frame metadata.
 */
package com.zallalix.pose

import com.google.mlkit.vision.pose.Pose
import com.google.mlkit.vision.pose.PoseLandmark

internal object PoseLandmarkSerializer {
  // Output landmark index to ML Kit landmark type.
  private val landmarkTypesByIndex: Map<Int, Int> =
      mapOf(
          0 to PoseLandmark.NOSE,
          1 to PoseLandmark.LEFT_EYE_INNER,
          2 to PoseLandmark.LEFT_EYE,
          3 to PoseLandmark.LEFT_EYE_OUTER,
          4 to PoseLandmark.RIGHT_EYE_INNER,
          5 to PoseLandmark.RIGHT_EYE,
          6 to PoseLandmark.RIGHT_EYE_OUTER,
          7 to PoseLandmark.LEFT_EAR,
          8 to PoseLandmark.RIGHT_EAR,
          9 to PoseLandmark.LEFT_MOUTH,
          10 to PoseLandmark.RIGHT_MOUTH,
          11 to PoseLandmark.LEFT_SHOULDER,
          12 to PoseLandmark.RIGHT_SHOULDER,
          13 to PoseLandmark.LEFT_ELBOW,
          14 to PoseLandmark.RIGHT_ELBOW,
          15 to PoseLandmark.LEFT_WRIST,
          16 to PoseLandmark.RIGHT_WRIST,
          17 to PoseLandmark.LEFT_PINKY,
          18 to PoseLandmark.RIGHT_PINKY,
          19 to PoseLandmark.LEFT_INDEX,
          20 to PoseLandmark.RIGHT_INDEX,
          21 to PoseLandmark.LEFT_THUMB,
          22 to PoseLandmark.RIGHT_THUMB,
          23 to PoseLandmark.LEFT_HIP,
          24 to PoseLandmark.RIGHT_HIP,
          25 to PoseLandmark.LEFT_KNEE,
          26 to PoseLandmark.RIGHT_KNEE,
          27 to PoseLandmark.LEFT_ANKLE,
          28 to PoseLandmark.RIGHT_ANKLE,
          29 to PoseLandmark.LEFT_HEEL,
          30 to PoseLandmark.RIGHT_HEEL,
          31 to PoseLandmark.LEFT_FOOT_INDEX,
          32 to PoseLandmark.RIGHT_FOOT_INDEX,
      )

  fun toNativePoseResult(
      pose: Pose,
      timestamp: Long,
      imageWidth: Int,
      imageHeight: Int,
      inferenceMs: Long,
      brightness: Double,
  ): Map<String, Any> {
    // Coercing to at least 1 keeps a zero or negative size from causing a division by zero, while
    // the reported imageWidth and imageHeight stay uncoerced.
    val width = imageWidth.coerceAtLeast(1).toFloat()
    val height = imageHeight.coerceAtLeast(1).toFloat()
    // mapOf keeps insertion order, so landmarks come out by index from 0 to 32. Types the pose
    // lacks are dropped, which leaves the list shorter, but each remaining entry keeps its own
    // index.
    val landmarks =
        landmarkTypesByIndex.mapNotNull { (index, landmarkType) ->
          val landmark = pose.getPoseLandmark(landmarkType) ?: return@mapNotNull null
          val point = landmark.position
          val confidence = landmark.inFrameLikelihood.toDouble()
          mapOf(
              "index" to index,
              "x" to (point.x / width).coerceIn(0f, 1f).toDouble(),
              "y" to (point.y / height).coerceIn(0f, 1f).toDouble(),
              "z" to landmark.position3D.z.toDouble(),
              "confidence" to confidence,
              "visibility" to confidence,
          )
        }

    return mapOf(
        "timestamp" to timestamp.toDouble(),
        "source" to "mlkit",
        "imageWidth" to imageWidth,
        "imageHeight" to imageHeight,
        "inferenceMs" to inferenceMs.toDouble(),
        "brightness" to brightness,
        "detectedPersonCount" to if (landmarks.isNotEmpty()) 1 else 0,
        "landmarks" to landmarks,
    )
  }
}
