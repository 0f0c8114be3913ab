// Stand-in for CameraX's camera-lifecycle ProcessCameraProvider (androidx.camera.lifecycle), which
// is not served here, and for the device's cameras. A bound Preview streams unless
// previewStreams is false; a bound ImageAnalysis gets greyscale frames: the binary PGM (P5) files
// of the folder named by the system property FRAMES_FOLDER_PROPERTY, played in name order about
// 30 times a second, and any frame handed to offerFrame. bindToLifecycle throws, as CameraX does,
// when no camera has the selector's lens; both lenses are there until a caller removes one from
// lensFacings.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.io.DataInputStream
import java.io.File
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

class ProcessCameraProvider private constructor() {
  private val previews = CopyOnWriteArrayList<Preview>()
  private val analyses = CopyOnWriteArrayList<ImageAnalysis>()
  private var playing = false

  fun bindToLifecycle(lifecycleOwner: LifecycleOwner, cameraSelector: CameraSelector, vararg useCases: UseCase): Camera {
    require(cameraSelector.lensFacing in lensFacings) {
      "No available camera can be found with lens facing ${cameraSelector.lensFacing}."
    }
    useCases.forEach { useCase ->
      when (useCase) {
        is Preview -> {
          previews += useCase
          useCase.surfaceProvider?.onSurfaceRequested(previewStreams)
        }
        is ImageAnalysis -> analyses += useCase
      }
    }
    playFolder()
    return object : Camera {}
  }

  fun unbind(vararg useCases: UseCase) {
    useCases.forEach { useCase ->
      if (previews.remove(useCase)) (useCase as Preview).surfaceProvider?.onSurfaceRequested(false)
      analyses.remove(useCase)
    }
  }

  private fun playFolder() {
    val folder = System.getProperty(FRAMES_FOLDER_PROPERTY) ?: return
    synchronized(this) {
      if (playing) return
      playing = true
    }
    val frames = File(folder).listFiles { file -> file.name.endsWith(".pgm") }.orEmpty().sorted().map(::readPgm)
    if (frames.isEmpty()) return
    thread(isDaemon = true, name = "camera-stand-in") {
      var next = 0
      while (true) {
        if (analyses.isNotEmpty()) {
          val (width, height, luma) = frames[next++ % frames.size]
          offerFrame(width, height, luma)
        }
        Thread.sleep(33)
      }
    }
  }

  companion object {
    const val FRAMES_FOLDER_PROPERTY = "zallalix.camera.frames"

    private val instance = ProcessCameraProvider()

    /** The lenses that the device has. */
    val lensFacings: MutableSet<Int> =
      mutableSetOf(CameraSelector.LENS_FACING_FRONT, CameraSelector.LENS_FACING_BACK)

    /** Whether a bound preview's surface gets frames. */
    @Volatile
    var previewStreams = true

    @JvmStatic
    fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(instance)

    /** Hands one greyscale frame to each bound analyzer that is free; true when one took it. */
    fun offerFrame(width: Int, height: Int, luma: ByteArray): Boolean =
      instance.analyses.map { it.offer(width, height, luma) }.any { it }

    /** Reads a binary PGM (P5) file with a maximum value under 256. */
    private fun readPgm(file: File): Triple<Int, Int, ByteArray> = DataInputStream(file.inputStream().buffered()).use { input ->
      fun token(): String {
        val text = StringBuilder()
        while (true) {
          val byte = input.read()
          val char = byte.toChar()
          when {
            byte < 0 -> return text.toString()
            char == '#' -> while (input.read() !in listOf(-1, '\n'.code)) Unit
            char.isWhitespace() -> if (text.isNotEmpty()) return text.toString()
            else -> text.append(char)
          }
        }
      }
      require(token() == "P5") { "${file.name} is not a binary PGM file." }
      val width = token().toInt()
      val height = token().toInt()
      require(token().toInt() < 256) { "${file.name} has more than 8 bits a pixel." }
      Triple(width, height, ByteArray(width * height).also(input::readFully))
    }
  }
}
