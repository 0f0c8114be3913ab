// Stand-in for ML Kit's pose detection (com.google.mlkit:pose-detection), whose model is not served
// here. The detector reads the frame's luma: the 33 landmarks stand at fixed points of an upright
// figure (head near the top, feet near the bottom), each with the luma there over 255 as its
// in-frame likelihood, and a frame where no point reaches 0.5 gives no landmarks.
package com.google.mlkit.vision.pose

import android.graphics.PointF
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.MlKitException
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.common.PointF3D
import java.io.Closeable

abstract class PoseDetectorOptionsBase internal constructor()

object PoseDetection {
  @JvmStatic
  fun getClient(options: PoseDetectorOptionsBase): PoseDetector = PoseDetector()
}

class PoseDetector internal constructor() : Closeable {
  @Volatile
  private var closed = false

  fun process(image: InputImage): Task<Pose> = detect(closed, "pose detector", image) { luma ->
    val landmarks = TEMPLATE.mapIndexed { type, (x, y) ->
      val position = PointF3D.from(x * image.width, y * image.height, 0f)
      PoseLandmark(type, position, luma(position.x.toInt(), position.y.toInt()) / 255f)
    }
    Pose(if (landmarks.any { it.inFrameLikelihood >= 0.5f }) landmarks else emptyList())
  }

  override fun close() {
    closed = true
  }

  private companion object {
    // Normalized points of an upright figure facing the camera, in PoseLandmark type order; the
    // person's left stands on the image's right.
    val TEMPLATE = listOf(
      0.50f to 0.10f, 0.52f to 0.08f, 0.53f to 0.08f, 0.54f to 0.08f, 0.48f to 0.08f,
      0.47f to 0.08f, 0.46f to 0.08f, 0.56f to 0.09f, 0.44f to 0.09f, 0.52f to 0.13f,
      0.48f to 0.13f, 0.60f to 0.22f, 0.40f to 0.22f, 0.64f to 0.36f, 0.36f to 0.36f,
      0.66f to 0.48f, 0.34f to 0.48f, 0.67f to 0.51f, 0.33f to 0.51f, 0.66f to 0.52f,
      0.34f to 0.52f, 0.65f to 0.50f, 0.35f to 0.50f, 0.56f to 0.50f, 0.44f to 0.50f,
      0.56f to 0.68f, 0.44f to 0.68f, 0.56f to 0.85f, 0.44f to 0.85f, 0.55f to 0.87f,
      0.45f to 0.87f, 0.58f to 0.88f, 0.42f to 0.88f,
    )
  }
}

/**
 * Runs a stand-in model over a frame's luma (0 to 255 at a pixel) as a task, which fails with
 * UNAVAILABLE once the detector is closed and with INVALID_ARGUMENT when the frame can't be read.
 */
internal fun <T> detect(closed: Boolean, detector: String, image: InputImage, model: (luma: (x: Int, y: Int) -> Int) -> T): Task<T> {
  if (closed) return Tasks.forException(MlKitException("The $detector is closed.", MlKitException.UNAVAILABLE))
  return try {
    val plane = image.mediaImage!!.planes[0]
    val buffer = plane.buffer
    Tasks.forResult(
      model { x, y ->
        require(x in 0 until image.width && y in 0 until image.height) { "Pixel $x,$y is outside the frame." }
        buffer.get(y * plane.rowStride + x * plane.pixelStride).toInt() and 0xff
      }
    )
  } catch (error: RuntimeException) {
    Tasks.forException(MlKitException("The $detector failed: $error", MlKitException.INVALID_ARGUMENT))
  }
}

class Pose internal constructor(private val landmarks: List<PoseLandmark>) {
  fun getPoseLandmark(landmarkType: Int): PoseLandmark? = landmarks.firstOrNull { it.landmarkType == landmarkType }
}

class PoseLandmark internal constructor(
  val landmarkType: Int,
  val position3D: PointF3D,
  val inFrameLikelihood: Float,
) {
  val position: PointF get() = PointF(position3D.x, position3D.y)

  companion object {
    const val NOSE = 0
    const val LEFT_EYE_INNER = 1
    const val LEFT_EYE = 2
    const val LEFT_EYE_OUTER = 3
    const val RIGHT_EYE_INNER = 4
    const val RIGHT_EYE = 5
    const val RIGHT_EYE_OUTER = 6
    const val LEFT_EAR = 7
    const val RIGHT_EAR = 8
    const val LEFT_MOUTH = 9
    const val RIGHT_MOUTH = 10
    const val LEFT_SHOULDER = 11
    const val RIGHT_SHOULDER = 12
    const val LEFT_ELBOW = 13
    const val RIGHT_ELBOW = 14
    const val LEFT_WRIST = 15
    const val RIGHT_WRIST = 16
    const val LEFT_PINKY = 17
    const val RIGHT_PINKY = 18
    const val LEFT_INDEX = 19
    const val RIGHT_INDEX = 20
    const val LEFT_THUMB = 21
    const val RIGHT_THUMB = 22
    const val LEFT_HIP = 23
    const val RIGHT_HIP = 24
    const val LEFT_KNEE = 25
    const val RIGHT_KNEE = 26
    const val LEFT_ANKLE = 27
    const val RIGHT_ANKLE = 28
    const val LEFT_HEEL = 29
    const val RIGHT_HEEL = 30
    const val LEFT_FOOT_INDEX = 31
    const val RIGHT_FOOT_INDEX = 32
  }
}
