// Stand-in for CameraX's camera-core (androidx.camera.core), which is not served here: the use
// cases, selector and frames that ZallaLixPoseView uses. ProcessCameraProvider binds them.
package androidx.camera.core

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.Rect
import android.media.Image
import android.util.Size
import java.nio.ByteBuffer
import java.util.concurrent.Executor
import java.util.concurrent.atomic.AtomicBoolean

interface Camera

abstract class UseCase

class CameraSelector private constructor(val lensFacing: Int) {
  class Builder {
    private var lensFacing = LENS_FACING_BACK

    fun requireLensFacing(lensFacing: Int) = apply { this.lensFacing = lensFacing }

    fun build() = CameraSelector(lensFacing)
  }

  companion object {
    const val LENS_FACING_FRONT = 0
    const val LENS_FACING_BACK = 1
  }
}

annotation class ExperimentalGetImage

class Preview private constructor() : UseCase() {
  /** Told by the camera whether frames reach the preview's surface. */
  fun interface SurfaceProvider {
    fun onSurfaceRequested(streaming: Boolean)
  }

  @Volatile
  internal var surfaceProvider: SurfaceProvider? = null

  fun setSurfaceProvider(provider: SurfaceProvider?) {
    surfaceProvider = provider
  }

  class Builder {
    fun setTargetRotation(rotation: Int) = this

    fun build() = Preview()
  }
}

class ImageAnalysis private constructor() : UseCase() {
  fun interface Analyzer {
    fun analyze(image: ImageProxy)
  }

  private var executor: Executor? = null
  private var analyzer: Analyzer? = null
  private val busy = AtomicBoolean(false)

  @Synchronized
  fun setAnalyzer(executor: Executor, analyzer: Analyzer) {
    this.executor = executor
    this.analyzer = analyzer
  }

  @Synchronized
  fun clearAnalyzer() {
    executor = null
    analyzer = null
  }

  /** Hands a frame to the analyzer unless the last one is still open; true when handed on. */
  internal fun offer(width: Int, height: Int, luma: ByteArray): Boolean {
    val (target, executor) = synchronized(this) { (analyzer ?: return false) to executor!! }
    // While a frame is still open, new frames are dropped here, whereas CameraX's keep-only-latest
    // analysis holds the newest frame and delivers it once the open one closes.
    if (!busy.compareAndSet(false, true)) return false
    val image = ImageProxy(width, height, luma) { busy.set(false) }
    return try {
      executor.execute { target.analyze(image) }
      true
    } catch (rejected: RuntimeException) {
      busy.set(false)
      false
    }
  }

  class Builder {
    /**
     * Rotation, resolution and backpressure settings are ignored in this stub, while CameraX
     * applies them to the frames it delivers.
     */
    fun setTargetRotation(rotation: Int) = this

    fun setTargetResolution(size: Size) = this

    fun setBackpressureStrategy(strategy: Int) = this

    fun build() = ImageAnalysis()
  }

  companion object {
    const val STRATEGY_KEEP_ONLY_LATEST = 0
  }
}

/** A YUV_420_888 frame: the luma plane as given, neutral chroma. */
class ImageProxy internal constructor(
  val width: Int,
  val height: Int,
  luma: ByteArray,
  private val onClose: () -> Unit,
) : AutoCloseable {
  interface PlaneProxy {
    val buffer: ByteBuffer
    val rowStride: Int
    val pixelStride: Int
  }

  interface ImageInfo {
    val rotationDegrees: Int
  }

  private val closed = AtomicBoolean(false)
  private val lumaBytes = luma
  private val chroma = ByteArray(((width + 1) / 2) * ((height + 1) / 2)) { 128.toByte() }

  val format = ImageFormat.YUV_420_888
  val imageInfo: ImageInfo = object : ImageInfo {
    // Always 0 in this stub, whereas CameraX reports the rotation that turns the frame upright.
    override val rotationDegrees = 0
  }
  val planes: Array<PlaneProxy> = arrayOf(
    plane(lumaBytes, width),
    plane(chroma, (width + 1) / 2),
    plane(chroma, (width + 1) / 2),
  )

  @ExperimentalGetImage
  val image: Image? = object : Image() {
    override fun getFormat() = this@ImageProxy.format
    override fun getWidth() = this@ImageProxy.width
    override fun getHeight() = this@ImageProxy.height
    override fun getTimestamp() = 0L
    override fun getTransform() = 0
    override fun getScalingMode() = 0
    override fun getCropRect() = Rect(0, 0, width, height)
    override fun getPlanes(): Array<Plane> = this@ImageProxy.planes.map { proxy ->
      object : Plane() {
        override fun getRowStride() = proxy.rowStride
        override fun getPixelStride() = proxy.pixelStride
        override fun getBuffer(): ByteBuffer = proxy.buffer
      }
    }.toTypedArray()
    override fun close() = this@ImageProxy.close()
  }

  fun toBitmap(): Bitmap {
    val pixels = IntArray(width * height) { index ->
      val value = lumaBytes[index].toInt() and 0xff
      (0xff shl 24) or (value shl 16) or (value shl 8) or value
    }
    return Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888)
  }

  override fun close() {
    if (closed.compareAndSet(false, true)) onClose()
  }

  private fun plane(bytes: ByteArray, stride: Int) = object : PlaneProxy {
    override val buffer: ByteBuffer get() = ByteBuffer.wrap(bytes).asReadOnlyBuffer()
    override val rowStride = stride
    override val pixelStride = 1
  }
}
