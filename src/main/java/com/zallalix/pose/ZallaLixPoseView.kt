/*
 * Hosts a CameraX preview with ML Kit pose detection and selfie segmentation inside an Expo native
 * view, and reports pose results, diagnostics, errors and silhouette status through four event
 * dispatchers. Attach, layout, size, focus and prop changes all lead to bindCameraWhenReady, which
 * checks permission, lifecycle and layout before bindUseCases binds Preview and ImageAnalysis to
 * the activity lifecycle. Each analysis frame goes through analyzeFrame on the camera executor.
 * There it is throttled by targetFps, handed to pose detection and, at its own rate, to
 * segmentation, and its ImageProxy is closed only once both tasks finish. If the preview never
 * reaches STREAMING, the view rebinds with ImageAnalysis alone, paints analysis frames as bitmaps
 * into a fallback ImageView, and makes timed retries back to a live preview. Most state sits in
 * plain fields shared by the main thread, the camera executor and the segmentation executor.
 */
package com.zallalix.pose

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Size
import android.view.Surface
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.annotation.OptIn
import androidx.camera.core.Camera
import androidx.camera.core.CameraSelector
import androidx.camera.core.ExperimentalGetImage
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.PoseDetection
import com.google.mlkit.vision.pose.PoseDetector
import com.google.mlkit.vision.pose.accurate.AccuratePoseDetectorOptions
import com.google.mlkit.vision.pose.defaults.PoseDetectorOptions
import com.google.mlkit.vision.segmentation.Segmentation
import com.google.mlkit.vision.segmentation.Segmenter
import com.google.mlkit.vision.segmentation.selfie.SelfieSegmenterOptions
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.nio.Buffer
import java.nio.ByteBuffer
import java.util.ArrayDeque
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sqrt

class ZallaLixPoseView(
  context: Context,
  appContext: AppContext
) : ExpoView(context, appContext) {
  /**
   * Live CameraX preview, the bottom child of the three. bindUseCases switches it back to this
   * COMPATIBLE mode whenever usePerformancePreview is false.
   */
  private val previewView = PreviewView(context).apply {
    implementationMode = PreviewView.ImplementationMode.COMPATIBLE
    scaleType = PreviewView.ScaleType.FIT_CENTER
    visibility = View.VISIBLE
    alpha = 1f
  }
  /**
   * Shows analysis frames as bitmaps while the analysis-only fallback is active. It starts hidden
   * and transparent so it cannot cover the live preview until updateFallbackPreviewFrame makes it
   * visible.
   */
  private val fallbackPreviewView = ImageView(context).apply {
    scaleType = ImageView.ScaleType.FIT_CENTER
    visibility = View.GONE
    alpha = 0f
  }
  /**
   * Added last in init, so it draws above both previews. layoutCameraChildren and both fallback
   * paths bring it to the front again after any reorder.
   */
  private val silhouetteOverlayView = SilhouetteOverlayView(context)
  /**
   * Main-thread handler used to move work off the camera and segmentation executors.
   * onDetachedFromWindow drops every callback still queued on it.
   */
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Single-thread executors that are replaced once shut down, by ensureCameraExecutor and
   * ensureDetectors, so a view that is detached and then reattached gets fresh threads.
   */
  private var cameraExecutor: ExecutorService = createCameraExecutor()
  private var segmentationExecutor: ExecutorService = createSegmentationExecutor()
  private var cameraProvider: ProcessCameraProvider? = null
  private var boundCamera: Camera? = null
  private var boundPreview: Preview? = null
  private var boundAnalysis: ImageAnalysis? = null
  /**
   * Rebuilt when modelMode changes, and by ensureDetectors after the delayed release on detach has
   * set poseDetectorClosed.
   */
  private var poseDetector: PoseDetector = createPoseDetector("base")
  /**
   * Null when the segmenter client could not be created. analyzeFrame then skips segmentation, and
   * ensureDetectors tries to create it again on every call.
   */
  private var selfieSegmenter = createSelfieSegmenter()
  private val silhouetteMaskProcessor = SilhouetteMaskProcessor()

  private var cameraFacing = "front"
  /**
   * Clamped to 1..30 by setTargetFps. analyzeFrame turns it into a minimum gap between analysed
   * frames; for example, 8 gives 1000 / 8 = 125 ms.
   */
  private var targetFps = 8
  /**
   * Clamped to 0..1. It is used as-is for squat readiness, and lowered by 0.12 and clamped for the
   * looser detection threshold.
   */
  private var minConfidence = 0.5
  private var debugSegmentation = false
  private var modelMode = "base"
  private var silhouetteEnabled = true
  private var showSilhouette = true
  private var showFramingGuide = true
  private var silhouetteGlowEnabled = true
  private var silhouetteState = SilhouetteVisualState.NONE
  /**
   * disposed is set on detach and cleared on attach. Every public setter returns early while it is
   * true, and async callbacks check it before touching state or emitting events.
   */
  private var active = true
  private var disposed = false
  /**
   * bindInProgress covers the async provider fetch and bindUseCases. A bind request that arrives
   * meanwhile only sets rebindRequested, and the finally block of bindUseCases turns that into one
   * posted retry.
   */
  private var bindInProgress = false
  private var rebindRequested = false
  /**
   * Facing that the current use cases were bound with. Setting it to null makes the facing check
   * in bindCameraWhenReady differ, which forces a rebind even when preview and analysis look
   * bound.
   */
  private var boundCameraFacing: String? = null
  /**
   * True while the camera is bound with ImageAnalysis only and frames are shown through
   * fallbackPreviewView instead of the PreviewView.
   */
  private var analysisOnlyFallbackActive = false
  /**
   * Incremented on each successful bind. Delayed callbacks capture it and do nothing if a newer
   * bind has happened since they were scheduled.
   */
  private var bindGeneration = 0
  private var bindAttempts = 0
  private var bindSuccessCount = 0
  private var unbindCount = 0
  private var cameraProviderAvailable = false
  private var previewBound = false
  /**
   * Name of the last PreviewView stream state, or a marker set by this class such as BINDING,
   * ANALYSIS_ONLY, RESTARTING or STOPPED. previewStreaming is true only for the STREAMING state.
   */
  private var previewStreamState = "UNKNOWN"
  private var previewStreaming = false
  private var analysisOnlyFallbackEnabled = true
  /**
   * Time of the last fallback frame render. It throttles updateFallbackPreviewFrame to one bitmap
   * per FALLBACK_PREVIEW_FRAME_INTERVAL_MS.
   */
  private var lastFallbackPreviewAt = 0L
  private var analysisOnlyFallbackStartedAt = 0L
  private var fallbackPreviewVisible = false
  private var fallbackPreviewFrames = 0
  private var fallbackPreviewLastError: String? = null
  private var fallbackPreviewBitmap: Bitmap? = null
  /**
   * Owner that previewStreamState is currently observed with, kept so the observers can be removed
   * on detach or when the owner changes.
   */
  private var previewStreamObservedOwner: LifecycleOwner? = null
  private var analysisBound = false
  /**
   * A parked ImageAnalysis bind: the use case, owner, selector and generation that
   * attachPendingAnalysisIfPreviewStreaming needs. bindUseCases, stopCamera and every failure path
   * clear it.
   */
  private var analysisBindPending = false
  private var analyzerSet = false
  private var analyzerInvoked = false
  private var pendingAnalysisUseCase: ImageAnalysis? = null
  private var pendingAnalysisLifecycleOwner: LifecycleOwner? = null
  private var pendingAnalysisSelector: CameraSelector? = null
  private var pendingAnalysisGeneration = 0
  /**
   * Counts returns from the analysis-only fallback to a live preview, capped at
   * MAX_PREVIEW_RECOVERY_ATTEMPTS. A facing change, stopCamera and restartCameraPreview reset it.
   */
  private var previewRetryAttempts = 0
  private var selectedLensFacing = "front"
  /**
   * When true, the next preview bind uses PERFORMANCE mode. Every recovery path sets it back to
   * false, which selects COMPATIBLE.
   */
  private var usePerformancePreview = false
  private var previewSkippedReason: String? = null
  private var framesSeen = 0
  private var framesProcessed = 0
  private var framesDropped = 0
  private var poseResultsReceived = 0
  private var poseFramesEmitted = 0
  private var segmentationFramesProcessed = 0
  private var segmentationFramesDropped = 0
  /**
   * Rolling windows of the last 20 latencies in milliseconds. They are written and read from
   * different threads, so every access synchronizes on the list itself.
   */
  private var inferenceSamples = mutableListOf<Long>()
  private var segmentationSamples = mutableListOf<Long>()
  private var personDetected = false
  private var movementReady = false
  /**
   * Starts with all five parts missing. updateFullBodyLandmarkState replaces it on each pose
   * result.
   */
  private var missingBodyParts = listOf("head", "shoulders", "hips", "knees", "feet")
  private var silhouetteDetected = false
  private var silhouetteCoverage = 0.0
  private var silhouetteAverageConfidence = 0.0
  private var lastSegmentationError: String? = null
  private var lastFrameBrightness: Double? = null
  private var lastFrameContrast: Double? = null
  private var lastFrameInfo: String? = null
  private var lastBindError: String? = null
  private var lastAnalyzerError: String? = null
  /**
   * True from the moment a frame is handed to ML Kit until its last task finishes. While it is
   * set, analyzeFrame drops incoming frames.
   */
  private var processingFrame = false
  private var lastAnalyzedAt = 0L
  private var lastError: String? = null
  private var lastResetToken = 0
  /**
   * Time and confidence at which each landmark index last reached the detection threshold.
   * recentHas treats a landmark as still present for LANDMARK_HOLD_MS after that, which smooths
   * over single-frame dropouts.
   */
  private val landmarkLastSeenAt = mutableMapOf<Int, Long>()
  private val landmarkLastConfidence = mutableMapOf<Int, Double>()
  private var lastSegmentationAt = 0L
  /**
   * Completion times of frames that segmented successfully. After trimming to the last second, its
   * size is reported as the segmentation frames per second.
   */
  private val segmentationTimestamps = ArrayDeque<Long>()
  /**
   * Together these throttle emitSilhouetteStatus to one event per 500 ms while the state stays the
   * same.
   */
  private var lastSilhouetteStatusEmittedAt = 0L
  private var lastEmittedSilhouetteState: SilhouetteVisualState = silhouetteState
  private var lastFrameDiagnosticsEmittedAt = 0L
  /**
   * Set by the delayed release on detach, so that ensureDetectors knows it must build new clients
   * after a reattach.
   */
  private var poseDetectorClosed = false
  private var segmenterClosed = false

  /**
   * Expo event channels. Every payload is a map of bridge-friendly values.
   */
  val onPoseResult by EventDispatcher()
  val onPoseDiagnostics by EventDispatcher()
  val onPoseError by EventDispatcher()
  val onSilhouetteStatusChange by EventDispatcher()

  /**
   * Children are stacked in this order: live preview, then fallback image, then overlay. Later
   * children draw on top.
   */
  init {
    addView(previewView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
    addView(fallbackPreviewView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
    addView(silhouetteOverlayView, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
  }

  /**
   * Clearing disposed here also turns the delayed release from onDetachedFromWindow into a no-op
   * if the view is reattached within its 1500 ms. Binding is posted so it runs after the view has
   * had a chance to be laid out.
   */
  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    disposed = false
    active = true
    ensureDetectors()
    post {
      bindCameraWhenReady()
    }
  }

  override fun onDetachedFromWindow() {
    // disposed is set before stopCamera, so emitDiagnostics and the silhouette status emit inside
    // it return early during teardown.
    disposed = true
    active = false
    mainHandler.removeCallbacksAndMessages(null)
    previewStreamObservedOwner?.let { owner ->
      previewView.previewStreamState.removeObservers(owner)
    }
    previewStreamObservedOwner = null
    // Unbinds the use cases right away so no new frames arrive. Executors and ML clients are kept
    // until the delayed block below.
    stopCamera()
    releaseFallbackPreviewBitmap()
    // Release detectors later so in-flight ML Kit tasks can finish first.
    mainHandler.postDelayed({
      // Checked again because a reattach during the delay sets disposed back to false. In that
      // case the executors and detectors stay in use.
      if (disposed) {
        cameraExecutor.shutdown()
        segmentationExecutor.shutdown()
        poseDetector.close()
        poseDetectorClosed = true
        selfieSegmenter?.close()
        selfieSegmenter = null
        segmenterClosed = true
        silhouetteMaskProcessor.reset()
        silhouetteOverlayView.clearImmediately()
      }
    }, 1500)
    super.onDetachedFromWindow()
  }

  /**
   * Children are laid out by hand at the host's full size on every pass. A layout that changed to
   * a non-zero size also retries binding, because bindCameraWhenReady refuses to bind while the
   * host or the preview is zero-sized.
   */
  override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
    super.onLayout(changed, left, top, right, bottom)
    layoutCameraChildren("host layout")
    if (changed && right - left > 0 && bottom - top > 0) {
      post {
        bindCameraWhenReady()
      }
    }
  }

  /**
   * Measures all three children exactly at the host size so they fill it whatever their layout
   * params say.
   */
  override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec)
    if (measuredWidth > 0 && measuredHeight > 0) {
      previewView.measure(
        MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
      )
      fallbackPreviewView.measure(
        MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
      )
      silhouetteOverlayView.measure(
        MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
        MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY)
      )
    }
  }

  /**
   * A non-zero size can arrive after the attach-time bind attempt has already given up on layout,
   * so binding is retried here.
   */
  override fun onSizeChanged(width: Int, height: Int, oldWidth: Int, oldHeight: Int) {
    super.onSizeChanged(width, height, oldWidth, oldHeight)
    if (width > 0 && height > 0) {
      post {
        bindCameraWhenReady()
      }
    }
  }

  /**
   * Regaining focus retries binding. When preview, analysis and facing are already bound,
   * bindCameraWhenReady only emits diagnostics.
   */
  override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
    super.onWindowFocusChanged(hasWindowFocus)
    if (hasWindowFocus) {
      bindCameraWhenReady()
    }
  }

  /**
   * Going inactive unbinds everything and clears landmark and silhouette state. Going active again
   * rebinds from scratch.
   */
  fun setActive(value: Boolean) {
    if (disposed) return

    active = value
    if (value) {
      bindCameraWhenReady()
    } else {
      stopCamera()
    }
  }

  /**
   * Turning the fallback off while it is active also clears boundCameraFacing, so the following
   * bindCameraWhenReady rebinds with a live preview.
   */
  fun setAnalysisOnlyFallbackEnabled(value: Boolean) {
    if (disposed) return
    if (analysisOnlyFallbackEnabled == value) return

    analysisOnlyFallbackEnabled = value
    if (!value && analysisOnlyFallbackActive) {
      analysisOnlyFallbackActive = false
      analysisOnlyFallbackStartedAt = 0L
      boundCameraFacing = null
    }

    if (active) {
      bindCameraWhenReady()
    }
  }

  /**
   * Any value other than "back" means front. A real change clears the landmark history and
   * silhouette state of the old camera, and boundCameraFacing = null forces the rebind.
   */
  fun setCameraFacing(value: String) {
    if (disposed) return

    val nextFacing = if (value == "back") "back" else "front"
    if (nextFacing == cameraFacing) return

    cameraFacing = nextFacing
    boundCameraFacing = null
    analysisOnlyFallbackActive = false
    analysisOnlyFallbackStartedAt = 0L
    previewRetryAttempts = 0
    usePerformancePreview = false
    previewSkippedReason = null
    landmarkLastSeenAt.clear()
    landmarkLastConfidence.clear()
    resetSilhouette()
    bindCameraWhenReady()
  }

  fun setDebugSegmentation(value: Boolean) {
    if (disposed) return

    // Debug drawing is allowed only when the app is built debuggable; otherwise it stays off
    // whatever value is passed.
    debugSegmentation = value && isDebuggable()
    silhouetteOverlayView.setDebugEnabled(debugSegmentation)
  }

  fun setMinConfidence(value: Double) {
    if (disposed) return

    minConfidence = value.coerceIn(0.0, 1.0)
  }

  /**
   * Any value other than "accurate" selects the base model. The old detector is closed and
   * replaced right away, while the camera stays bound.
   */
  fun setModelMode(value: String) {
    if (disposed) return

    val nextMode = if (value == "accurate") "accurate" else "base"
    if (nextMode == modelMode) return

    modelMode = nextMode
    poseDetector.close()
    poseDetector = createPoseDetector(modelMode)
    poseDetectorClosed = false
  }

  /**
   * Only a token that differs from the last one triggers a restart, so the caller changes the
   * value to request another restart. The restart is posted so it runs after the current prop
   * update.
   */
  fun setResetToken(value: Int) {
    if (disposed || value == lastResetToken) return

    lastResetToken = value
    resetSilhouette()
    mainHandler.post {
      restartCameraPreview("user requested restart")
    }
  }

  fun setShowFramingGuide(value: Boolean) {
    if (disposed) return

    showFramingGuide = value
  }

  fun setShowSilhouette(value: Boolean) {
    if (disposed) return

    showSilhouette = value
    silhouetteOverlayView.setShowSilhouette(value)
  }

  fun setSilhouetteColor(value: String) {
    if (disposed) return

    silhouetteOverlayView.setSilhouetteColor(value)
  }

  fun setSilhouetteEnabled(value: Boolean) {
    if (disposed) return

    silhouetteEnabled = value
    silhouetteOverlayView.setSilhouetteEnabled(value)
    if (!value) {
      resetSilhouette()
    }
  }

  fun setSilhouetteGlowEnabled(value: Boolean) {
    if (disposed) return

    silhouetteGlowEnabled = value
    silhouetteOverlayView.setGlowEnabled(value)
  }

  /**
   * The strong threshold is clamped to 0.35..0.9, and the weak threshold sits 0.13 below it but
   * never under 0.25. For example, 0.6 gives 0.6 and 0.47, while 0.35 gives 0.35 and 0.25 rather
   * than 0.22.
   */
  fun setSilhouetteThreshold(value: Double) {
    if (disposed) return

    val threshold = value.toFloat().coerceIn(0.35f, 0.9f)
    silhouetteMaskProcessor.config = silhouetteMaskProcessor.config.copy(
      strongThreshold = threshold,
      weakThreshold = (threshold - 0.13f).coerceAtLeast(0.25f)
    )
  }

  fun setTargetFps(value: Int) {
    if (disposed) return

    targetFps = value.coerceIn(1, 30)
  }

  /**
   * Keeps at most 20 samples by dropping the oldest. It is called from the pose success listener
   * on the main thread.
   */
  private fun addInferenceSample(value: Long) = synchronized(inferenceSamples) {
    inferenceSamples.add(value)
    if (inferenceSamples.size > 20) {
      inferenceSamples.removeAt(0)
    }
  }

  /**
   * Same 20-sample window as the inference one, but it is written from the segmentation executor.
   */
  private fun addSegmentationSample(value: Long) = synchronized(segmentationSamples) {
    segmentationSamples.add(value)
    if (segmentationSamples.size > 20) {
      segmentationSamples.removeAt(0)
    }
  }

  /**
   * Runs on the camera executor for each ImageAnalysis frame. Every path must close imageProxy
   * either directly or through the gate, because CameraX delivers no further frames while one is
   * held.
   */
  @OptIn(ExperimentalGetImage::class)
  private fun analyzeFrame(imageProxy: ImageProxy) {
    if (disposed || !active) {
      imageProxy.close()
      return
    }

    framesSeen += 1
    val now = System.currentTimeMillis()
    var previewStats: FrameLightStats? = null
    // While the analysis-only fallback is active, the on-screen bitmap is refreshed even for
    // frames that the fps throttle below drops. The fallback feed can therefore update up to every
    // 66 ms whatever targetFps is. The stats are kept so the same frame is not sampled twice.
    if (analysisOnlyFallbackActive && now - lastFallbackPreviewAt >= FALLBACK_PREVIEW_FRAME_INTERVAL_MS) {
      previewStats = estimateFrameLightStats(imageProxy)
      updateFallbackPreviewFrame(imageProxy, previewStats.brightness)
    }

    // Two checks: the previous frame's ML tasks must be finished, and enough time must have passed
    // since the last analysed frame. For example, at targetFps 8 a frame 100 ms after the last
    // analysed one is dropped and 125 ms after is accepted.
    val frameIntervalMs = (1000 / targetFps).coerceAtLeast(1)
    if (processingFrame || now - lastAnalyzedAt < frameIntervalMs) {
      framesDropped += 1
      imageProxy.close()
      emitFrameDiagnostics()
      return
    }

    val mediaImage = imageProxy.image
    if (mediaImage == null) {
      lastAnalyzerError = "ImageProxy did not contain a media image."
      framesDropped += 1
      imageProxy.close()
      emitDiagnostics()
      return
    }

    // Set before any task starts. It is cleared only in finishFrame, which runs when the last
    // pending task completes.
    processingFrame = true
    lastAnalyzedAt = now

    val timestamp = System.currentTimeMillis()
    val lightStats = previewStats ?: estimateFrameLightStats(imageProxy)
    lastFrameBrightness = lightStats.brightness
    lastFrameContrast = lightStats.contrast
    lastFrameInfo =
      "${imageProxy.width}x${imageProxy.height}/format=${imageProxy.format}/rotation=${imageProxy.imageInfo.rotationDegrees}/brightness=${(lightStats.brightness * 100).toInt()}%/contrast=${(lightStats.contrast * 100).toInt()}%"
    // Does nothing if the pre-throttle call above already rendered within the last 66 ms, because
    // updateFallbackPreviewFrame applies the same interval check.
    updateFallbackPreviewFrame(imageProxy, lightStats.brightness)
    val inputImage = InputImage.fromMediaImage(mediaImage, imageProxy.imageInfo.rotationDegrees)
    // Rotation and size are captured as plain values for segmentation, which maps the mask onto
    // the overlay later on another thread.
    val frameRotationDegrees = imageProxy.imageInfo.rotationDegrees
    val frameWidth = imageProxy.width
    val frameHeight = imageProxy.height
    val segmenter = selfieSegmenter
    // Segmentation runs at a rate between 10 and 15 fps whatever targetFps is. For example,
    // targetFps 8 gives 100 ms between runs, and targetFps 30 gives 1000 / 15 = 66 ms.
    val segmentationIntervalMs = (1000 / minOf(15, maxOf(10, targetFps))).coerceAtLeast(1)
    val shouldProcessSegmentation = silhouetteEnabled &&
      segmenter != null &&
      now - lastSegmentationAt >= segmentationIntervalMs
    // A frame that the segmentation interval or a missing segmenter skips counts as a dropped
    // segmentation frame, but only while the silhouette is enabled.
    if (silhouetteEnabled && !shouldProcessSegmentation) {
      segmentationFramesDropped += 1
    }
    if (shouldProcessSegmentation) {
      lastSegmentationAt = now
    }

    // Counts pending ML tasks; the frame is released once all of them have finished.
    val gate = AtomicInteger(if (shouldProcessSegmentation) 2 else 1)

    // Runs on whichever thread finishes last: the main thread for the pose task, or the
    // segmentation executor for segmentation. The atomic decrement ensures exactly one caller sees
    // zero and closes the frame.
    fun finishFrame() {
      if (gate.decrementAndGet() == 0) {
        processingFrame = false
        imageProxy.close()
      }
    }

    // process can throw before returning a task. The catch reports the error, releases this
    // frame's share of the gate, and yields null so that no listeners are attached.
    val poseTask = try {
      poseDetector.process(inputImage)
    } catch (error: Throwable) {
      framesDropped += 1
      personDetected = false
      movementReady = false
      val message = error.message ?: "ML Kit pose detection could not start."
      lastError = message
      lastAnalyzerError = message
      emitDiagnostics()
      onPoseError(mapOf("message" to errorMessage(), "code" to "mlkit_pose_start_failed"))
      finishFrame()
      null
    }

    // These listeners have no executor argument, so the Tasks API runs them on the main thread.
    // The complete listener releases the gate after either success or failure.
    poseTask
      ?.addOnSuccessListener { pose ->
        if (disposed) return@addOnSuccessListener

        val latency = System.currentTimeMillis() - timestamp
        // Serialized with the frame size from the ImageProxy, and with the latency measured from
        // when the frame entered processing.
        val result = PoseLandmarkSerializer.toNativePoseResult(
          pose = pose,
          timestamp = System.currentTimeMillis(),
          imageWidth = imageProxy.width,
          imageHeight = imageProxy.height,
          inferenceMs = latency,
          brightness = lightStats.brightness
        )

        // The serializer returns a map. Anything other than a list under "landmarks" is treated as
        // an empty pose.
        val landmarks = result["landmarks"] as? List<*> ?: emptyList<Any>()
        val landmarkConfidenceByIndex = landmarkConfidenceByIndex(landmarks)
        // The landmark history is updated first, so the full-body, presence and squat checks below
        // can also use landmarks held over from recent frames.
        updateRecentLandmarkState(landmarkConfidenceByIndex)
        updateFullBodyLandmarkState(landmarkConfidenceByIndex)
        // A person counts as detected if this frame has landmarks, or if any of indices 11, 12 or
        // 23 to 26 passed the detection threshold within LANDMARK_HOLD_MS.
        personDetected = landmarks.isNotEmpty() || hasRecentCoreBodySignal()
        movementReady = hasSquatReadyLowerBodyLandmarks(landmarkConfidenceByIndex)
        framesProcessed += 1
        poseResultsReceived += 1
        addInferenceSample(latency)
        // Results with no landmarks still update counters and diagnostics, but they are not sent
        // as onPoseResult events.
        if (landmarks.isNotEmpty()) {
          poseFramesEmitted += 1
          onPoseResult(result)
        }
        lastAnalyzerError = null
        lastError = null
        emitFrameDiagnostics()
      }
      ?.addOnFailureListener { error ->
        if (disposed) return@addOnFailureListener

        framesDropped += 1
        personDetected = false
        movementReady = false
        val message = error.message ?: "ML Kit pose detection failed."
        lastError = message
        lastAnalyzerError = message
        emitDiagnostics()
        onPoseError(mapOf("message" to errorMessage(), "code" to "mlkit_pose_failed"))
      }
      ?.addOnCompleteListener {
        finishFrame()
      }

    // The segmenter is checked for null again so the smart cast holds. shouldProcessSegmentation
    // already implies that it is non-null.
    if (shouldProcessSegmentation && segmenter != null) {
      processSelfieSegmentation(
        segmenter = segmenter,
        inputImage = inputImage,
        frameRotationDegrees = frameRotationDegrees,
        frameWidth = frameWidth,
        frameHeight = frameHeight,
        startedAt = System.currentTimeMillis(),
        onFinished = { finishFrame() }
      )
    }
  }

  /**
   * Each path calls onFinished exactly once: a start failure, a processed mask, a processing
   * error, a task failure or a cancellation. The caller's gate relies on this to close the frame.
   */
  private fun processSelfieSegmentation(
    segmenter: Segmenter,
    inputImage: InputImage,
    frameRotationDegrees: Int,
    frameWidth: Int,
    frameHeight: Int,
    startedAt: Long,
    onFinished: () -> Unit
  ) {
    val segmentationTask = try {
      segmenter.process(inputImage)
    } catch (error: Throwable) {
      segmentationFramesDropped += 1
      lastSegmentationError = error.message ?: "ML Kit selfie segmentation could not start."
      mainHandler.post {
        if (!disposed) {
          updateMissingSilhouette()
        }
      }
      onFinished()
      null
    }

    // These listeners run on segmentationExecutor, so mask processing stays off the main thread.
    // Overlay and status updates are posted back to the main thread and skipped if the view was
    // disposed in between.
    segmentationTask
      ?.addOnSuccessListener(segmentationExecutor) { mask ->
        try {
          // A null contour from the processor is handled like an empty frame, marking the
          // silhouette as missing rather than as an error.
          val contour = silhouetteMaskProcessor.process(mask.buffer, mask.width, mask.height)
          val elapsed = System.currentTimeMillis() - startedAt
          addSegmentationSample(elapsed)
          if (contour != null) {
            segmentationFramesProcessed += 1
            synchronized(segmentationTimestamps) { segmentationTimestamps.addLast(System.currentTimeMillis()) }
            trimSegmentationTimestamps()
            mainHandler.post {
              if (!disposed) {
                updateSilhouetteContour(contour, frameWidth, frameHeight, frameRotationDegrees)
              }
            }
          } else {
            segmentationFramesDropped += 1
            mainHandler.post {
              if (!disposed) {
                updateMissingSilhouette()
              }
            }
          }
          // A successful mask, with or without a contour, clears the last segmentation error shown
          // in diagnostics.
          lastSegmentationError = null
        } catch (error: Throwable) {
          segmentationFramesDropped += 1
          lastSegmentationError = error.message ?: "ML Kit segmentation mask processing failed."
          mainHandler.post {
            if (!disposed) {
              updateMissingSilhouette()
            }
          }
        } finally {
          onFinished()
        }
      }
      ?.addOnFailureListener(segmentationExecutor) { error ->
        segmentationFramesDropped += 1
        lastSegmentationError = error.message ?: "ML Kit selfie segmentation failed."
        mainHandler.post {
          if (!disposed) {
            updateMissingSilhouette()
          }
        }
        onFinished()
      }
      ?.addOnCanceledListener(segmentationExecutor) {
        segmentationFramesDropped += 1
        onFinished()
      }
  }

  /**
   * Applies a parked analysis bind only once the preview reports STREAMING; until then it just
   * records why it is waiting. If the provider, owner, selector or use case is gone, the parked
   * bind is dropped rather than retried.
   */
  private fun attachPendingAnalysisIfPreviewStreaming(reason: String) {
    if (disposed || !active || !isAttachedToWindow) return
    if (!analysisBindPending) return
    if (!previewStreaming) {
      lastBindError = "Waiting for live CameraX preview before attaching ML analysis: $reason."
      emitDiagnostics()
      return
    }

    val provider = cameraProvider
    val lifecycleOwner = pendingAnalysisLifecycleOwner
    val selector = pendingAnalysisSelector
    val analysis = pendingAnalysisUseCase
    val generation = pendingAnalysisGeneration
    if (provider == null) {
      analysisBindPending = false
      clearPendingAnalysis()
      lastBindError = "CameraX provider unavailable while attaching ML analysis."
      emitDiagnostics()
      return
    }
    if (lifecycleOwner == null) {
      analysisBindPending = false
      clearPendingAnalysis()
      lastBindError = "LifecycleOwner unavailable while attaching ML analysis."
      emitDiagnostics()
      return
    }
    if (selector == null) {
      analysisBindPending = false
      clearPendingAnalysis()
      lastBindError = "Camera selector unavailable while attaching ML analysis."
      emitDiagnostics()
      return
    }
    if (analysis == null) {
      analysisBindPending = false
      clearPendingAnalysis()
      lastBindError = "ImageAnalysis use case unavailable while attaching ML analysis."
      emitDiagnostics()
      return
    }

    // Cleared before binding, so a failure inside bindAnalysisUseCase leaves nothing parked for a
    // later attempt.
    clearPendingAnalysis()
    bindAnalysisUseCase(
      provider = provider,
      lifecycleOwner = lifecycleOwner,
      selector = selector,
      analysis = analysis,
      generation = generation
    )
  }

  /**
   * Mean of the retained samples, or 0.0 when there are none. For example, samples 30, 40 and 50
   * give 40.0.
   */
  private fun averageInferenceMs(): Double = synchronized(inferenceSamples) {
    if (inferenceSamples.isEmpty()) return 0.0
    return inferenceSamples.sum().toDouble() / inferenceSamples.size
  }

  private fun averageSegmentationMs(): Double = synchronized(segmentationSamples) {
    if (segmentationSamples.isEmpty()) return 0.0
    return segmentationSamples.sum().toDouble() / segmentationSamples.size
  }

  /**
   * Binds only the ImageAnalysis use case next to whatever is already bound. The generation and
   * facing guard discards the request if any bind or facing change happened after it was parked.
   */
  private fun bindAnalysisUseCase(
    provider: ProcessCameraProvider,
    lifecycleOwner: LifecycleOwner,
    selector: CameraSelector,
    analysis: ImageAnalysis,
    generation: Int
  ) {
    if (disposed || !active || !isAttachedToWindow || bindGeneration != generation || boundCameraFacing != cameraFacing) {
      analysisBindPending = false
      clearPendingAnalysis()
      emitDiagnostics()
      return
    }

    // While the activity has not started, the request is dropped and a full bindCameraWhenReady is
    // scheduled 100 ms later instead of retrying this exact use case.
    if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
      analysisBindPending = false
      clearPendingAnalysis()
      lastError = "Waiting for activity lifecycle to start before attaching CameraX analysis."
      emitDiagnostics()
      postDelayed({ bindCameraWhenReady() }, 100)
      return
    }

    try {
      // Only the previous analysis use case is unbound, so a bound Preview keeps running across
      // this attach.
      boundAnalysis?.clearAnalyzer()
      boundAnalysis?.let { provider.unbind(it) }
      boundCamera = provider.bindToLifecycle(lifecycleOwner, selector, analysis)
      boundAnalysis = analysis
      analysisBound = true
      analysisBindPending = false
      analyzerSet = true
      lastBindError = null
      lastError = null
      Log.d(
        TAG,
        "CameraX analysis attached generation=$generation facing=$cameraFacing previewBound=$previewBound previewStreaming=$previewStreaming"
      )
      emitDiagnostics()
    } catch (error: Throwable) {
      boundAnalysis = null
      analysisBound = false
      analysisBindPending = false
      analyzerSet = false
      clearPendingAnalysis()
      val message = error.message ?: "Failed to attach CameraX image analysis."
      lastError = message
      lastBindError = message
      Log.w(TAG, "CameraX analysis attach failed: $message", error)
      emitDiagnostics()
      onPoseError(mapOf("message" to errorMessage(), "code" to "camera_analysis_bind_failed"))
    }
  }

  /**
   * Single entry point for binding. It can be called from many callbacks, and it returns early
   * while the view is disposed, inactive, detached, zero-sized or mid-bind.
   */
  private fun bindCameraWhenReady() {
    if (disposed) return
    if (!active) return

    ensureDetectors()

    if (!isAttachedToWindow) {
      lastError = "Waiting for ZallaLixPose view to attach before binding CameraX."
      emitDiagnostics()
      return
    }

    // The PreviewView must have a size too, not just the host, before a Preview is bound to its
    // surface provider.
    if (width <= 0 || height <= 0 || previewView.width <= 0 || previewView.height <= 0) {
      lastError = "Waiting for ZallaLixPose view layout before binding CameraX."
      emitDiagnostics()
      return
    }

    // Only one bind runs at a time. This request is replayed once the running bind finishes.
    if (bindInProgress) {
      rebindRequested = true
      emitDiagnostics()
      return
    }

    // A rebind happens when there is neither a preview nor an active analysis-only fallback, when
    // the bound facing differs, or when analysis is neither bound nor pending. Otherwise only
    // diagnostics are emitted. bindAttempts counts every pass into this branch, including those
    // stopped by permission or lifecycle.
    if ((!previewBound && !analysisOnlyFallbackActive) || boundCameraFacing != cameraFacing || (!analysisBound && !analysisBindPending)) {
      bindAttempts += 1
      if (!CameraPermissionHelper.hasCameraPermission(context)) {
        lastError = "Camera permission is required for Android ML Kit pose detection."
        emitDiagnostics()
        onPoseError(mapOf("message" to errorMessage(), "code" to "camera_permission_denied"))
        return
      }

      // The current Expo activity must itself be a LifecycleOwner, because CameraX ties the bound
      // use cases to its lifecycle.
      val lifecycleOwner = appContext.currentActivity as? LifecycleOwner
      if (lifecycleOwner == null) {
        lastError = "ZallaLixPose requires a LifecycleOwner activity."
        emitDiagnostics()
        onPoseError(mapOf("message" to errorMessage(), "code" to "missing_lifecycle_owner"))
        return
      }

      // Polls every 100 ms until the activity reaches STARTED, emitting a diagnostics snapshot on
      // each check.
      if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
        lastError = "Waiting for activity lifecycle to start before binding CameraX."
        emitDiagnostics()
        postDelayed({ bindCameraWhenReady() }, 100)
        return
      }

      ensureCameraExecutor()

      // With a cached provider, binding runs synchronously here. Otherwise the provider future is
      // fetched once, and its listener runs on the main executor.
      val existingProvider = cameraProvider
      if (existingProvider != null) {
        bindUseCases(lifecycleOwner)
        return
      }

      // Set before the async fetch, so calls arriving before the future completes are turned into
      // rebindRequested instead of starting a second fetch.
      bindInProgress = true
      val providerFuture = ProcessCameraProvider.getInstance(context)
      providerFuture.addListener({
        if (disposed) {
          bindInProgress = false
          return@addListener
        }

        try {
          cameraProvider = providerFuture.get()
          cameraProviderAvailable = true
          bindUseCases(lifecycleOwner)
        } catch (error: Throwable) {
          bindInProgress = false
          lastError = error.message ?: "Failed to acquire CameraX provider."
          emitDiagnostics()
          onPoseError(mapOf("message" to errorMessage(), "code" to "camera_provider_failed"))
        }
      }, ContextCompat.getMainExecutor(context))
    } else {
      emitDiagnostics()
    }
  }

  /**
   * Resets every bind flag before binding. After a failure the diagnostics therefore report
   * nothing bound rather than stale state.
   */
  private fun bindUseCases(lifecycleOwner: LifecycleOwner) {
    if (disposed) {
      bindInProgress = false
      return
    }

    // Without a provider there is nothing to bind. bindInProgress is released so later requests
    // are not blocked forever.
    val provider = cameraProvider ?: run {
      bindInProgress = false
      return
    }

    if (!lifecycleOwner.lifecycle.currentState.isAtLeast(Lifecycle.State.STARTED)) {
      bindInProgress = false
      lastError = "Waiting for activity lifecycle to start before binding CameraX."
      emitDiagnostics()
      postDelayed({ bindCameraWhenReady() }, 100)
      return
    }

    ensureCameraExecutor()
    bindInProgress = true
    previewBound = false
    previewStreamState = "BINDING"
    previewStreaming = false
    analysisBound = false
    analysisBindPending = false
    analyzerSet = false
    analyzerInvoked = false
    clearPendingAnalysis()
    // Frames and preview target the rotation of the preview's display, or ROTATION_0 before the
    // view is on a display.
    val targetRotation = previewView.display?.rotation ?: Surface.ROTATION_0
    // The fallback flag is read once, so the visibility changes and the use cases bound below
    // always agree even if the flag flips during the bind.
    val analysisOnly = analysisOnlyFallbackActive
    if (!analysisOnly) {
      hideFallbackPreview()
      previewView.visibility = View.VISIBLE
      previewView.alpha = 1f
      previewView.scaleType = PreviewView.ScaleType.FIT_CENTER
      previewView.implementationMode = if (usePerformancePreview) {
        PreviewView.ImplementationMode.PERFORMANCE
      } else {
        PreviewView.ImplementationMode.COMPATIBLE
      }
    } else {
      previewView.visibility = View.GONE
      previewView.alpha = 0f
      fallbackPreviewView.bringToFront()
      silhouetteOverlayView.bringToFront()
    }

    // The 640x480 target and KEEP_ONLY_LATEST mean that frames arriving while analyzeFrame is busy
    // are replaced by newer ones instead of queueing. The analyzer catches exceptions so the frame
    // is still closed and counted as dropped.
    val analysis = ImageAnalysis.Builder()
      .setTargetRotation(targetRotation)
      .setTargetResolution(Size(640, 480))
      .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
      .build()
      .also {
        analyzerSet = true
        it.setAnalyzer(cameraExecutor) { imageProxy ->
          try {
            analyzerInvoked = true
            analyzeFrame(imageProxy)
          } catch (error: Throwable) {
            lastAnalyzerError = error.message
              ?: "ImageAnalysis analyzer failed before ML Kit processing."
            framesDropped += 1
            emitDiagnostics()
            imageProxy.close()
          }
        }
      }

    val lensFacing = if (cameraFacing == "back") {
      CameraSelector.LENS_FACING_BACK
    } else {
      CameraSelector.LENS_FACING_FRONT
    }
    selectedLensFacing = cameraFacing

    val cameraSelector = CameraSelector.Builder()
      .requireLensFacing(lensFacing)
      .build()

    // Current use cases are unbound first, so the new ones replace them rather than adding to them
    // on the same lifecycle.
    try {
      unbindCurrentUseCases(provider)
      if (!analysisOnly) {
        val preview = Preview.Builder()
          .setTargetRotation(targetRotation)
          .build()
          .also { it.setSurfaceProvider(previewView.surfaceProvider) }
        boundCamera = provider.bindToLifecycle(
          lifecycleOwner,
          cameraSelector,
          preview,
          analysis
        )
        boundPreview = preview
        boundAnalysis = analysis
        previewBound = true
        analysisBound = true
        analysisBindPending = false
        clearPendingAnalysis()
        boundCameraFacing = cameraFacing
        bindSuccessCount += 1
        bindGeneration += 1
        lastBindError = null
        lastError = null
        Log.d(
          TAG,
          "CameraX preview+analysis bound generation=$bindGeneration facing=$cameraFacing mode=${if (usePerformancePreview) "performance" else "compatible"} size=${width}x${height} preview=${previewView.width}x${previewView.height}"
        )
        emitDiagnostics()
        // The preview is laid out right after binding and again at 100 ms and 300 ms. The host's
        // size is reapplied as the preview's implementation child appears, and that child's size
        // is logged.
        previewView.post {
          previewView.visibility = View.VISIBLE
          previewView.alpha = 1f
          layoutCameraChildren("preview post")
          previewView.invalidate()
        }
        previewView.postDelayed({ layoutCameraChildren("surface attach") }, 100)
        previewView.postDelayed({ layoutCameraChildren("surface settle") }, 300)
        // Starts watching the stream state. Only this state clears previewSkippedReason and hides
        // the fallback once real frames flow.
        observePreviewStream(lifecycleOwner)
        analysisOnlyFallbackStartedAt = 0L
        // Gives this bind ANALYSIS_ONLY_FALLBACK_DELAY_MS to reach STREAMING before falling back.
        // The check is tied to the new generation.
        scheduleAnalysisOnlyFallback(bindGeneration)
      } else {
        clearPendingAnalysis()
        boundCamera = provider.bindToLifecycle(lifecycleOwner, cameraSelector, analysis)
        boundPreview = null
        boundAnalysis = analysis
        previewBound = false
        analysisBound = true
        analysisBindPending = false
        boundCameraFacing = cameraFacing
        bindSuccessCount += 1
        bindGeneration += 1
        lastBindError = null
        lastError = null
        previewStreamState = "ANALYSIS_ONLY"
        previewStreaming = false
        // Keeps the first start time across repeated analysis-only binds, so the recovery watchdog
        // measures from when the fallback began.
        if (analysisOnlyFallbackStartedAt == 0L) {
          analysisOnlyFallbackStartedAt = System.currentTimeMillis()
        }
        Log.d(
          TAG,
          "CameraX analysis-only bound generation=$bindGeneration facing=$cameraFacing"
        )
        emitDiagnostics()
        // Schedules a later attempt to return to a live preview, unless the retry budget is used
        // up or fallback frames are already showing.
        schedulePreviewRecoveryRetry(bindGeneration)
      }
    } catch (error: Throwable) {
      boundCamera = null
      boundPreview = null
      boundAnalysis = null
      boundCameraFacing = null
      analysisBindPending = false
      clearPendingAnalysis()
      lastError = error.message ?: "Failed to bind ZallaLixPose camera."
      lastBindError = lastError
      Log.w(TAG, "CameraX bind failed: $lastError", error)
      emitDiagnostics()
      onPoseError(mapOf("message" to errorMessage(), "code" to "camera_bind_failed"))
    } finally {
      bindInProgress = false
      if (rebindRequested) {
        rebindRequested = false
        post {
          bindCameraWhenReady()
        }
      }
    }
  }

  private fun clearPendingAnalysis() {
    pendingAnalysisUseCase = null
    pendingAnalysisLifecycleOwner = null
    pendingAnalysisSelector = null
    pendingAnalysisGeneration = 0
  }

  private fun createCameraExecutor(): ExecutorService {
    return Executors.newSingleThreadExecutor()
  }

  /**
   * "accurate" selects the accurate-model options and anything else the base model. Both use
   * STREAM_MODE, which suits consecutive camera frames.
   */
  private fun createPoseDetector(mode: String) = run {
    val options = if (mode == "accurate") {
      AccuratePoseDetectorOptions.Builder()
        .setDetectorMode(AccuratePoseDetectorOptions.STREAM_MODE)
        .build()
    } else {
      PoseDetectorOptions.Builder()
        .setDetectorMode(PoseDetectorOptions.STREAM_MODE)
        .build()
    }

    PoseDetection.getClient(options)
  }

  private fun createSegmentationExecutor(): ExecutorService {
    return Executors.newSingleThreadExecutor()
  }

  /**
   * Returns null instead of throwing, so that the view still works for pose detection when
   * segmentation cannot be set up. With the raw-size mask option, the processor receives the
   * mask's own width and height.
   */
  private fun createSelfieSegmenter(): Segmenter? {
    return try {
      Segmentation.getClient(
        SelfieSegmenterOptions.Builder()
          .setDetectorMode(SelfieSegmenterOptions.STREAM_MODE)
          .enableRawSizeMask()
          .build()
      )
    } catch (error: Throwable) {
      Log.w(TAG, "Unable to initialize ML Kit selfie segmentation.", error)
      null
    }
  }

  /**
   * A looser threshold for presence and full-body checks: minConfidence minus 0.12, kept within
   * 0.25..0.5. For example, 0.5 gives 0.38, 0.9 gives 0.5, and 0.2 gives 0.25.
   */
  private fun detectionConfidenceThreshold(): Double {
    return (minConfidence - 0.12).coerceIn(0.25, 0.5)
  }

  /**
   * Counts segmented frames completed in the last 1000 ms. For example, 12 timestamps left after
   * trimming report 12.0.
   */
  private fun effectiveSegmentationFps(): Double = synchronized(segmentationTimestamps) {
    trimSegmentationTimestamps()
    return segmentationTimestamps.size.toDouble()
  }

  /**
   * Builds a full snapshot on every call, from the main thread and the camera executor alike. Null
   * strings become "" and absent light stats become -1.0, so each key always carries a value of a
   * fixed type.
   */
  private fun emitDiagnostics() {
    if (disposed) return

    onPoseDiagnostics(
      mapOf(
        "platform" to "android",
        "adapter" to "mlkit",
        "nativeModuleAvailable" to true,
        "mlKitAvailable" to true,
        "cameraXAvailable" to true,
        "moduleVersion" to "0.1.0",
        "bindAttempts" to bindAttempts,
        "bindSuccessCount" to bindSuccessCount,
        "unbindCount" to unbindCount,
        "bindGeneration" to bindGeneration,
        "cameraProviderAvailable" to cameraProviderAvailable,
        "previewBound" to previewBound,
        "previewStreamState" to previewStreamState,
        "previewStreaming" to previewStreaming,
        "fallbackPreviewVisible" to fallbackPreviewVisible,
        "fallbackPreviewFrames" to fallbackPreviewFrames,
        "fallbackPreviewLastError" to (fallbackPreviewLastError ?: ""),
        "analysisBound" to analysisBound,
        "analysisBindPending" to analysisBindPending,
        "analyzerSet" to analyzerSet,
        "analyzerExecutorShutdown" to cameraExecutor.isShutdown,
        "analyzerInvoked" to analyzerInvoked,
        "analysisOnlyFallbackActive" to analysisOnlyFallbackActive,
        "previewRetryAttempts" to previewRetryAttempts,
        "selectedLensFacing" to selectedLensFacing,
        "attachedToWindow" to isAttachedToWindow,
        "viewWidth" to width,
        "viewHeight" to height,
        "previewViewWidth" to previewView.width,
        "previewViewHeight" to previewView.height,
        "previewViewMeasuredWidth" to previewView.measuredWidth,
        "previewViewMeasuredHeight" to previewView.measuredHeight,
        "lifecycleState" to lifecycleState(),
        "modelMode" to modelMode,
        "cameraPermission" to CameraPermissionHelper.permissionStatus(context),
        "cameraFacing" to cameraFacing,
        "targetFps" to targetFps,
        "framesSeen" to framesSeen,
        "framesProcessed" to framesProcessed,
        "framesDropped" to framesDropped,
        "poseResultsReceived" to poseResultsReceived,
        "poseFramesEmitted" to poseFramesEmitted,
        "averageInferenceMs" to averageInferenceMs(),
        "personDetected" to personDetected,
        "movementReady" to movementReady,
        "missingBodyParts" to missingBodyParts,
        "silhouetteEnabled" to silhouetteEnabled,
        "showSilhouette" to showSilhouette,
        "showFramingGuide" to showFramingGuide,
        "silhouetteGlowEnabled" to silhouetteGlowEnabled,
        "silhouetteDetected" to silhouetteDetected,
        "silhouetteState" to silhouetteState.bridgeValue,
        "silhouetteCoverage" to silhouetteCoverage,
        "silhouetteAverageConfidence" to silhouetteAverageConfidence,
        "segmentationFramesProcessed" to segmentationFramesProcessed,
        "segmentationFramesDropped" to segmentationFramesDropped,
        "segmentationProcessingFps" to effectiveSegmentationFps(),
        "averageSegmentationMs" to averageSegmentationMs(),
        "overlayRenderingMs" to silhouetteOverlayView.lastRenderMs,
        "lastSegmentationError" to (lastSegmentationError ?: ""),
        "lastFrameBrightness" to (lastFrameBrightness ?: -1.0),
        "lastFrameContrast" to (lastFrameContrast ?: -1.0),
        "lastBindError" to (lastBindError ?: ""),
        "lastAnalyzerError" to (lastAnalyzerError ?: ""),
        "lastFrameInfo" to (lastFrameInfo ?: ""),
        "previewSkippedReason" to (previewSkippedReason ?: ""),
        "lastError" to errorMessage()
      )
    )
  }

  /**
   * Throttled to one emit per 500 ms. It also runs the preview-recovery watchdog, so the watchdog
   * advances only while frames or segmentation results keep arriving.
   */
  private fun emitFrameDiagnostics() {
    if (disposed) return

    val now = System.currentTimeMillis()
    if (now - lastFrameDiagnosticsEmittedAt < 500) return

    lastFrameDiagnosticsEmittedAt = now
    maybeRecoverPreviewFromAnalysisFrames()
    emitDiagnostics()
  }

  /**
   * force is used for missing-silhouette and reset events, so those are never throttled.
   */
  private fun emitSilhouetteStatus(force: Boolean = false) {
    if (disposed) return

    val now = System.currentTimeMillis()
    // State changes are emitted immediately; unchanged state is throttled.
    if (!force && silhouetteState == lastEmittedSilhouetteState && now - lastSilhouetteStatusEmittedAt < 500) {
      return
    }

    lastSilhouetteStatusEmittedAt = now
    lastEmittedSilhouetteState = silhouetteState
    onSilhouetteStatusChange(
      mapOf(
        "detected" to silhouetteDetected,
        "state" to silhouetteState.bridgeValue,
        "coverage" to silhouetteCoverage,
        "averageConfidence" to silhouetteAverageConfidence,
        "readiness" to if (silhouetteState == SilhouetteVisualState.READY || silhouetteState == SilhouetteVisualState.TRACKING) 1.0 else 0.0,
        "processingFps" to effectiveSegmentationFps()
      )
    )
  }

  /**
   * Recreates the executor after a shutdown from a previous detach, before any analyzer is
   * attached to it.
   */
  private fun ensureCameraExecutor() {
    if (cameraExecutor.isShutdown || cameraExecutor.isTerminated) {
      cameraExecutor = createCameraExecutor()
    }
  }

  /**
   * Called on attach and on every bind request. It rebuilds only what the delayed detach release
   * closed, or a segmenter that failed to initialize.
   */
  private fun ensureDetectors() {
    ensureCameraExecutor()
    if (segmentationExecutor.isShutdown || segmentationExecutor.isTerminated) {
      segmentationExecutor = createSegmentationExecutor()
    }
    if (poseDetectorClosed) {
      poseDetector = createPoseDetector(modelMode)
      poseDetectorClosed = false
    }
    if (segmenterClosed || selfieSegmenter == null) {
      selfieSegmenter = createSelfieSegmenter()
      segmenterClosed = selfieSegmenter == null
    }
  }

  private fun errorMessage(): String {
    return lastError ?: ""
  }

  /**
   * Reads a duplicate of the first plane's buffer, so the ImageProxy's own buffer position is left
   * untouched for ML Kit and toBitmap. For the default YUV_420_888 analysis format this is the
   * luma plane. No plane, an empty buffer or any error gives 1.0 for both values, which disables
   * the fallback brightness lift.
   */
  private fun estimateFrameLightStats(imageProxy: ImageProxy): FrameLightStats {
    return try {
      val plane = imageProxy.planes.firstOrNull() ?: return FrameLightStats(brightness = 1.0, contrast = 1.0)
      val buffer: ByteBuffer = plane.buffer.duplicate()
      val remaining = buffer.remaining()
      if (remaining <= 0) return FrameLightStats(brightness = 1.0, contrast = 1.0)

      // Samples roughly 192 luma values spread across the first plane.
      val step = (remaining / 192).coerceAtLeast(1)
      var samples = 0
      var sum = 0.0
      var sumSquares = 0.0
      // Each get advances one byte and the jump adds step - 1 more, clamped to the limit so the
      // loop ends. For example, 307,200 bytes give a step of 1,600 and 192 samples.
      while (buffer.hasRemaining()) {
        val value = buffer.get().toInt() and 0xff
        val normalized = value / 255.0
        sum += normalized
        sumSquares += normalized * normalized
        samples += 1
        if (step > 1) {
          val nextPosition = (buffer.position() + step - 1).coerceAtMost(buffer.limit())
          (buffer as Buffer).position(nextPosition)
        }
      }

      if (samples == 0) {
        FrameLightStats(brightness = 1.0, contrast = 1.0)
      } else {
        val mean = sum / samples
        // Variance is computed as mean of squares minus squared mean. Rounding can make it
        // slightly negative, so it is floored at zero before the square root gives the standard
        // deviation used as contrast.
        val variance = (sumSquares / samples) - (mean * mean)
        val contrast = sqrt(variance.coerceAtLeast(0.0))
        FrameLightStats(
          brightness = mean.coerceIn(0.0, 1.0),
          contrast = contrast.coerceIn(0.0, 1.0)
        )
      }
    } catch (_: Throwable) {
      FrameLightStats(brightness = 1.0, contrast = 1.0)
    }
  }

  /**
   * Brightens only dark fallback frames. The lift is (0.42 - brightness), capped at 0.34, times
   * 210, added to each RGB channel. For example, brightness 0.2 gives lift 46.2 with gain 1.24,
   * while 0.05 gives the capped lift 71.4 with gain 1.42. Saturation is raised slightly before the
   * gain and offset are applied.
   */
  private fun fallbackColorFilterForBrightness(brightness: Double): ColorMatrixColorFilter? {
    if (brightness >= 0.42) return null

    val lift = ((0.42 - brightness).coerceIn(0.0, 0.34) * 210.0).toFloat()
    val gain = if (brightness < 0.18) 1.42f else 1.24f
    val matrix = ColorMatrix()
    matrix.setSaturation(1.08f)
    matrix.postConcat(
      ColorMatrix(
        floatArrayOf(
          gain, 0f, 0f, 0f, lift,
          0f, gain, 0f, 0f, lift,
          0f, 0f, gain, 0f, lift,
          0f, 0f, 0f, 1f, 0f
        )
      )
    )
    return ColorMatrixColorFilter(matrix)
  }

  /**
   * True if any of these indices, grouped as shoulders, hips and knees in
   * updateFullBodyLandmarkState, passed the detection threshold within LANDMARK_HOLD_MS.
   */
  private fun hasRecentCoreBodySignal(): Boolean {
    return recentHas(11) ||
      recentHas(12) ||
      recentHas(23) ||
      recentHas(24) ||
      recentHas(25) ||
      recentHas(26)
  }

  /**
   * Either side of the body is enough. That side needs its hip index, its knee index and at least
   * one of its three foot indices, each at minConfidence in this frame or held from a recent
   * frame.
   */
  private fun hasSquatReadyLowerBodyLandmarks(
    landmarkConfidenceByIndex: Map<Int, Double>
  ): Boolean {
    val leftReady = hasSquatLandmark(landmarkConfidenceByIndex, 23) &&
      hasSquatLandmark(landmarkConfidenceByIndex, 25) &&
      hasAnySquatLandmark(landmarkConfidenceByIndex, 27, 29, 31)
    val rightReady = hasSquatLandmark(landmarkConfidenceByIndex, 24) &&
      hasSquatLandmark(landmarkConfidenceByIndex, 26) &&
      hasAnySquatLandmark(landmarkConfidenceByIndex, 28, 30, 32)
    return leftReady || rightReady
  }

  /**
   * Uses the stricter minConfidence both for this frame and for the held value, unlike
   * fullBodyHas, which uses the lowered detection threshold.
   */
  private fun hasSquatLandmark(
    landmarkConfidenceByIndex: Map<Int, Double>,
    index: Int
  ): Boolean {
    return (landmarkConfidenceByIndex[index] ?: 0.0) >= minConfidence ||
      recentHas(index, minConfidence)
  }

  private fun hasAnySquatLandmark(
    landmarkConfidenceByIndex: Map<Int, Double>,
    vararg indexes: Int
  ): Boolean {
    return indexes.any { index -> hasSquatLandmark(landmarkConfidenceByIndex, index) }
  }

  /**
   * Posted so it can be called from the camera executor. It skips the post when the view is
   * already hidden and not marked visible.
   */
  private fun hideFallbackPreview() {
    if (!fallbackPreviewVisible && fallbackPreviewView.visibility == View.GONE) return

    mainHandler.post {
      fallbackPreviewView.visibility = View.GONE
      fallbackPreviewView.alpha = 0f
      fallbackPreviewView.colorFilter = null
      fallbackPreviewVisible = false
      emitDiagnostics()
    }
  }

  private fun isDebuggable(): Boolean {
    return context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
  }

  /**
   * Drops entries that are not maps or lack a numeric index, and treats a missing confidence as
   * 0.0. If an index appears twice, toMap keeps the last one.
   */
  private fun landmarkConfidenceByIndex(landmarks: List<*>): Map<Int, Double> {
    return landmarks.mapNotNull { item ->
      val landmark = item as? Map<*, *> ?: return@mapNotNull null
      val index = landmark["index"] as? Number ?: return@mapNotNull null
      val confidence = (landmark["confidence"] as? Number)?.toDouble() ?: 0.0
      index.toInt() to confidence
    }.toMap()
  }

  /**
   * Lays every child out at the host's full size and brings the overlay to the front. Nothing
   * happens before the host has a non-zero size.
   */
  private fun layoutCameraChildren(reason: String) {
    val hostWidth = width
    val hostHeight = height
    if (hostWidth <= 0 || hostHeight <= 0) return

    val measureSpecWidth = MeasureSpec.makeMeasureSpec(hostWidth, MeasureSpec.EXACTLY)
    val measureSpecHeight = MeasureSpec.makeMeasureSpec(hostHeight, MeasureSpec.EXACTLY)

    previewView.forceLayout()
    previewView.measure(measureSpecWidth, measureSpecHeight)
    previewView.layout(0, 0, hostWidth, hostHeight)

    fallbackPreviewView.forceLayout()
    fallbackPreviewView.measure(measureSpecWidth, measureSpecHeight)
    fallbackPreviewView.layout(0, 0, hostWidth, hostHeight)

    silhouetteOverlayView.forceLayout()
    silhouetteOverlayView.measure(measureSpecWidth, measureSpecHeight)
    silhouetteOverlayView.layout(0, 0, hostWidth, hostHeight)
    silhouetteOverlayView.bringToFront()

    // The PreviewView's first child is logged as the surface size, so the logs show whether the
    // preview surface actually received the host size.
    val implementationChild = if (previewView.childCount > 0) {
      previewView.getChildAt(0)
    } else {
      null
    }
    Log.d(
      TAG,
      "Camera child layout reason=$reason host=${width}x${height} preview=${previewView.width}x${previewView.height} surface=${implementationChild?.width ?: 0}x${implementationChild?.height ?: 0}"
    )
  }

  /**
   * "missing" when the current activity is absent or not a LifecycleOwner. Otherwise this is the
   * lifecycle state name, such as STARTED.
   */
  private fun lifecycleState(): String {
    val lifecycleOwner = appContext.currentActivity as? LifecycleOwner ?: return "missing"
    return lifecycleOwner.lifecycle.currentState.name
  }

  /**
   * Watchdog that leaves the analysis-only fallback. It does nothing once the retry budget is
   * spent or once any fallback frame has been shown, since the user then already sees a feed.
   */
  private fun maybeRecoverPreviewFromAnalysisFrames() {
    if (disposed) return
    if (!analysisOnlyFallbackEnabled) return
    if (!analysisOnlyFallbackActive || previewBound || previewRetryAttempts >= MAX_PREVIEW_RECOVERY_ATTEMPTS || fallbackPreviewVisible || fallbackPreviewFrames > 0) {
      return
    }

    val startedAt = analysisOnlyFallbackStartedAt
    // With a start time, it waits PREVIEW_RECOVERY_RETRY_DELAY_MS (12 s) from that time. Without
    // one, it waits until 48 frames have been processed.
    if (startedAt > 0L) {
      if (System.currentTimeMillis() - startedAt < PREVIEW_RECOVERY_RETRY_DELAY_MS) return
    } else if (framesProcessed < 48) {
      return
    }

    mainHandler.post {
      requestPreviewRecoveryRetry("analysis frame watchdog")
    }
  }

  /**
   * Registers at most one observer per owner. Observation is tied to the owner's lifecycle, and
   * callbacks arrive on the main thread.
   */
  private fun observePreviewStream(lifecycleOwner: LifecycleOwner) {
    if (previewStreamObservedOwner === lifecycleOwner) return
    previewStreamObservedOwner?.let { owner ->
      previewView.previewStreamState.removeObservers(owner)
    }
    previewStreamObservedOwner = lifecycleOwner
    previewView.previewStreamState.observe(lifecycleOwner) { streamState ->
      if (disposed) return@observe

      previewStreamState = streamState.name
      previewStreaming = streamState == PreviewView.StreamState.STREAMING
      Log.d(
        TAG,
        "CameraX preview state=$previewStreamState generation=$bindGeneration facing=$cameraFacing"
      )
      if (previewStreaming) {
        hideFallbackPreview()
        previewSkippedReason = null
        lastBindError = null
      }
      emitDiagnostics()
    }
  }

  /**
   * Rotates the unrotated frame bitmap upright, then mirrors it horizontally for the front camera
   * so it matches a selfie view. If createBitmap fails, the input bitmap is returned, and callers
   * compare by identity to decide which bitmaps to recycle.
   */
  private fun orientFallbackBitmap(bitmap: Bitmap, rotationDegrees: Int): Bitmap {
    if (rotationDegrees == 0 && cameraFacing != "front") return bitmap

    val matrix = Matrix()
    if (rotationDegrees != 0) {
      matrix.postRotate(rotationDegrees.toFloat())
    }
    if (cameraFacing == "front") {
      matrix.postScale(-1f, 1f)
    }

    return try {
      Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    } catch (_: Throwable) {
      bitmap
    }
  }

  /**
   * A landmark counts only if it was seen within LANDMARK_HOLD_MS (700 ms) and its stored
   * confidence meets the threshold. The default threshold is the lowered detection threshold.
   */
  private fun recentHas(index: Int, threshold: Double = detectionConfidenceThreshold()): Boolean {
    val lastSeen = landmarkLastSeenAt[index] ?: return false
    if (System.currentTimeMillis() - lastSeen > LANDMARK_HOLD_MS) return false
    return (landmarkLastConfidence[index] ?: 0.0) >= threshold
  }

  /**
   * Detaches the bitmap from the ImageView before recycling it, so the view never draws a recycled
   * bitmap.
   */
  private fun releaseFallbackPreviewBitmap() {
    fallbackPreviewView.setImageBitmap(null)
    fallbackPreviewBitmap?.let { bitmap ->
      if (!bitmap.isRecycled) {
        bitmap.recycle()
      }
    }
    fallbackPreviewBitmap = null
    fallbackPreviewVisible = false
    fallbackPreviewView.visibility = View.GONE
    fallbackPreviewView.alpha = 0f
    fallbackPreviewView.colorFilter = null
  }

  /**
   * Leaves the analysis-only fallback and asks for a fresh bind with a COMPATIBLE preview. It does
   * nothing if a live preview is already streaming or if MAX_PREVIEW_RECOVERY_ATTEMPTS retries
   * have been used.
   */
  private fun requestPreviewRecoveryRetry(reason: String) {
    if (disposed || !active || !isAttachedToWindow) return
    if (previewBound && previewStreaming && !analysisOnlyFallbackActive) return
    if (previewRetryAttempts >= MAX_PREVIEW_RECOVERY_ATTEMPTS) return

    previewRetryAttempts += 1
    usePerformancePreview = false
    analysisOnlyFallbackActive = false
    analysisOnlyFallbackStartedAt = 0L
    previewSkippedReason = "Retrying live CameraX preview after analysis-only fallback: $reason."
    lastBindError = previewSkippedReason
    boundCameraFacing = null
    emitDiagnostics()
    bindCameraWhenReady()
  }

  /**
   * With lastSegmentationAt at zero, the next analysed frame is eligible for segmentation at once.
   * The overlay is cleared on the main thread even after disposal, while the status event is
   * skipped then.
   */
  private fun resetSilhouette() {
    lastSegmentationAt = 0L
    silhouetteDetected = false
    silhouetteCoverage = 0.0
    silhouetteAverageConfidence = 0.0
    silhouetteState = SilhouetteVisualState.NONE
    silhouetteMaskProcessor.reset()
    synchronized(segmentationTimestamps) { segmentationTimestamps.clear() }
    mainHandler.post {
      silhouetteOverlayView.clearImmediately()
      if (!disposed) {
        emitSilhouetteStatus(force = true)
      }
    }
  }

  /**
   * Full user-requested restart. It resets the retry budget, unbinds and clears all bind state,
   * then binds again. lastAnalyzedAt = 0 lets the first new frame pass the fps throttle
   * immediately.
   */
  private fun restartCameraPreview(reason: String) {
    if (disposed || !active || !isAttachedToWindow) return

    previewRetryAttempts = 0
    usePerformancePreview = false
    analysisOnlyFallbackActive = false
    analysisOnlyFallbackStartedAt = 0L
    previewSkippedReason = "Restarting live CameraX preview: $reason."
    lastBindError = previewSkippedReason
    lastError = null
    boundCameraFacing = null
    lastAnalyzedAt = 0L

    // Without a provider there is nothing bound yet, and the bind below acquires one.
    cameraProvider?.let { provider ->
      unbindCurrentUseCases(provider)
      boundCamera = null
      boundPreview = null
      boundAnalysis = null
      previewBound = false
      previewStreamState = "RESTARTING"
      previewStreaming = false
      analysisBound = false
      analysisBindPending = false
      analyzerSet = false
      analyzerInvoked = false
      clearPendingAnalysis()
      releaseFallbackPreviewBitmap()
    }

    emitDiagnostics()
    bindCameraWhenReady()
  }

  // If the preview surface never starts streaming, fall back to an analysis-only bind.
  private fun scheduleAnalysisOnlyFallback(generation: Int) {
    postDelayed({
      if (disposed) return@postDelayed
      if (!active || !isAttachedToWindow || bindGeneration != generation) return@postDelayed
      if (previewStreaming) return@postDelayed
      // When the fallback is disabled, a stalled preview is retried as a live preview instead,
      // within the same retry budget.
      if (!analysisOnlyFallbackEnabled) {
        previewSkippedReason = "Live CameraX preview has not started; retrying preview because setup requires a visible camera feed."
        lastBindError = previewSkippedReason
        emitDiagnostics()
        requestPreviewRecoveryRetry("live preview required")
        return@postDelayed
      }
      // A stalled PERFORMANCE preview first gets one rebind in COMPATIBLE mode before any
      // analysis-only fallback.
      if (usePerformancePreview) {
        usePerformancePreview = false
        previewSkippedReason =
          "Performance preview did not stream; retrying CameraX compatible preview."
        lastBindError = previewSkippedReason
        boundCameraFacing = null
        emitDiagnostics()
        bindCameraWhenReady()
        return@postDelayed
      }
      // The start time is recorded here, so the recovery watchdog and the scheduled retry both
      // measure from this moment.
      analysisOnlyFallbackActive = true
      analysisOnlyFallbackStartedAt = System.currentTimeMillis()
      previewSkippedReason =
        "Preview surface did not start frames; using ImageAnalysis-only CameraX bind."
      lastBindError = previewSkippedReason
      boundCameraFacing = null
      bindCameraWhenReady()
    }, ANALYSIS_ONLY_FALLBACK_DELAY_MS)
  }

  /**
   * One delayed retry per analysis-only bind. The generation check drops it if another bind has
   * happened within the 12 s.
   */
  private fun schedulePreviewRecoveryRetry(generation: Int) {
    if (previewRetryAttempts >= MAX_PREVIEW_RECOVERY_ATTEMPTS) return

    mainHandler.postDelayed({
      if (disposed) return@postDelayed
      if (!active || !isAttachedToWindow || bindGeneration != generation) return@postDelayed
      if (previewBound || !analysisOnlyFallbackActive || fallbackPreviewVisible || fallbackPreviewFrames > 0) return@postDelayed

      requestPreviewRecoveryRetry("scheduled retry")
    }, PREVIEW_RECOVERY_RETRY_DELAY_MS)
  }

  /**
   * Unbinds and resets every bind, preview, landmark and silhouette flag. The retry budget is also
   * reset, so the next bind starts as on a first attach.
   */
  private fun stopCamera() {
    cameraProvider?.let(::unbindCurrentUseCases)
    boundCamera = null
    boundPreview = null
    boundAnalysis = null
    previewBound = false
    previewStreamState = "STOPPED"
    previewStreaming = false
    analysisBound = false
    analysisBindPending = false
    analyzerSet = false
    clearPendingAnalysis()
    bindInProgress = false
    rebindRequested = false
    boundCameraFacing = null
    processingFrame = false
    previewRetryAttempts = 0
    analysisOnlyFallbackStartedAt = 0L
    landmarkLastSeenAt.clear()
    landmarkLastConfidence.clear()
    releaseFallbackPreviewBitmap()
    resetSilhouette()
    emitDiagnostics()
  }

  /**
   * Drops timestamps older than one second from the front. The deque is in time order, so it stops
   * at the first recent one. For example, at 5,000 ms it keeps 4,000 and later.
   */
  private fun trimSegmentationTimestamps(): Unit = synchronized(segmentationTimestamps) {
    val cutoff = System.currentTimeMillis() - 1000L
    while (segmentationTimestamps.isNotEmpty()) {
      val first = segmentationTimestamps.peekFirst() ?: break
      if (first >= cutoff) return
      segmentationTimestamps.removeFirst()
    }
  }

  /**
   * The analyzer is cleared before unbinding so no further frames reach analyzeFrame. A failed
   * unbind is only recorded as the bind error.
   */
  private fun unbindCurrentUseCases(provider: ProcessCameraProvider) {
    val boundUseCases = listOfNotNull(boundPreview, boundAnalysis).toTypedArray<UseCase>()
    if (boundUseCases.isNotEmpty()) {
      try {
        boundAnalysis?.clearAnalyzer()
        provider.unbind(*boundUseCases)
        unbindCount += 1
      } catch (error: Throwable) {
        lastBindError = error.message ?: "CameraX unbind failed."
      }
    }
  }

  /**
   * Frame conversion and orientation run on the camera thread. The ImageView swap runs on the main
   * thread, and the stream state is checked again there because it may have changed in between.
   */
  private fun updateFallbackPreviewFrame(imageProxy: ImageProxy, brightness: Double) {
    if (disposed || previewStreaming) {
      hideFallbackPreview()
      return
    }

    if (!analysisOnlyFallbackActive) {
      return
    }

    val now = System.currentTimeMillis()
    if (now - lastFallbackPreviewAt < FALLBACK_PREVIEW_FRAME_INTERVAL_MS) return
    lastFallbackPreviewAt = now

    try {
      val bitmap = imageProxy.toBitmap()
      val orientedBitmap = orientFallbackBitmap(bitmap, imageProxy.imageInfo.rotationDegrees)
      mainHandler.post {
        if (disposed || previewStreaming) {
          orientedBitmap.recycle()
          if (orientedBitmap !== bitmap && !bitmap.isRecycled) {
            bitmap.recycle()
          }
          hideFallbackPreview()
          return@post
        }

        // The previous bitmap is recycled only after the ImageView points at the new one. The
        // unoriented source is recycled only when orientation produced a separate copy.
        val previousBitmap = fallbackPreviewBitmap
        fallbackPreviewBitmap = orientedBitmap
        previewView.visibility = View.GONE
        previewView.alpha = 0f
        fallbackPreviewView.setImageBitmap(orientedBitmap)
        fallbackPreviewView.colorFilter = fallbackColorFilterForBrightness(brightness)
        fallbackPreviewView.bringToFront()
        silhouetteOverlayView.bringToFront()
        fallbackPreviewView.visibility = View.VISIBLE
        fallbackPreviewView.alpha = 1f
        fallbackPreviewVisible = true
        fallbackPreviewFrames += 1
        fallbackPreviewLastError = null
        if (previousBitmap != null && !previousBitmap.isRecycled) {
          previousBitmap.recycle()
        }
        if (orientedBitmap !== bitmap && !bitmap.isRecycled) {
          bitmap.recycle()
        }
        emitDiagnostics()
      }
    } catch (error: Throwable) {
      val message = error.message ?: "Failed to render ImageAnalysis preview fallback."
      fallbackPreviewLastError = message
      Log.w(TAG, "Fallback preview frame render failed: $message", error)
      emitDiagnostics()
    }
  }

  /**
   * Derives missingBodyParts from this frame's landmarks plus recently held ones, using the
   * lowered detection threshold. The head needs any of 0, 7 or 8, while the shoulders, hips and
   * knees each need both indices of their pair. Feet need at least one foot index on each side.
   */
  private fun updateFullBodyLandmarkState(landmarkConfidenceByIndex: Map<Int, Double>): Boolean {
    val headReady = fullBodyHasAny(landmarkConfidenceByIndex, 0, 7, 8)
    val shouldersReady = fullBodyHas(landmarkConfidenceByIndex, 11) &&
      fullBodyHas(landmarkConfidenceByIndex, 12)
    val hipsReady = fullBodyHas(landmarkConfidenceByIndex, 23) &&
      fullBodyHas(landmarkConfidenceByIndex, 24)
    val kneesReady = fullBodyHas(landmarkConfidenceByIndex, 25) &&
      fullBodyHas(landmarkConfidenceByIndex, 26)
    val leftFootReady = fullBodyHasAny(landmarkConfidenceByIndex, 27, 29, 31)
    val rightFootReady = fullBodyHasAny(landmarkConfidenceByIndex, 28, 30, 32)

    val missing = mutableListOf<String>()
    if (!headReady) missing.add("head")
    if (!shouldersReady) missing.add("shoulders")
    if (!hipsReady) missing.add("hips")
    if (!kneesReady) missing.add("knees")
    if (!leftFootReady || !rightFootReady) missing.add("feet")

    missingBodyParts = missing
    return missing.isEmpty()
  }

  private fun fullBodyHas(
    landmarkConfidenceByIndex: Map<Int, Double>,
    index: Int
  ): Boolean {
    return (landmarkConfidenceByIndex[index] ?: 0.0) >= detectionConfidenceThreshold() ||
      recentHas(index)
  }

  private fun fullBodyHasAny(
    landmarkConfidenceByIndex: Map<Int, Double>,
    vararg indexes: Int
  ): Boolean {
    return indexes.any { index -> fullBodyHas(landmarkConfidenceByIndex, index) }
  }

  /**
   * A silhouette that was detected, READY or PARTIAL becomes LOST. Otherwise the state stays NONE.
   * The status is always emitted, without throttling.
   */
  private fun updateMissingSilhouette() {
    val wasVisible = silhouetteDetected || silhouetteState == SilhouetteVisualState.READY || silhouetteState == SilhouetteVisualState.PARTIAL
    silhouetteDetected = false
    silhouetteCoverage = 0.0
    silhouetteAverageConfidence = 0.0
    silhouetteState = if (wasVisible) SilhouetteVisualState.LOST else SilhouetteVisualState.NONE
    silhouetteOverlayView.markMissing(silhouetteState)
    emitSilhouetteStatus(force = true)
    emitFrameDiagnostics()
  }

  private fun updateRecentLandmarkState(landmarkConfidenceByIndex: Map<Int, Double>) {
    val now = System.currentTimeMillis()
    val threshold = detectionConfidenceThreshold()
    landmarkConfidenceByIndex.forEach { (index, confidence) ->
      if (confidence >= threshold) {
        landmarkLastSeenAt[index] = now
        landmarkLastConfidence[index] = confidence
      }
    }
  }

  /**
   * The silhouette is PARTIAL when the contour touches the frame edge. It is READY only when pose
   * detection also sees a person who is squat-ready, and PARTIAL otherwise.
   */
  private fun updateSilhouetteContour(
    contour: SilhouetteContour,
    frameWidth: Int,
    frameHeight: Int,
    frameRotationDegrees: Int
  ) {
    silhouetteDetected = true
    silhouetteCoverage = contour.coverage.toDouble()
    silhouetteAverageConfidence = contour.averageConfidence.toDouble()
    val nextState = when {
      contour.touchesFrameEdge -> SilhouetteVisualState.PARTIAL
      personDetected && movementReady -> SilhouetteVisualState.READY
      else -> SilhouetteVisualState.PARTIAL
    }
    silhouetteState = nextState
    // The contour is in upright mask coordinates, so the source size is swapped for 90° and 270°
    // frames and the overlay gets rotation 0. For example, a 640x480 frame at 90° gives a 480x640
    // source.
    val sourceRotated = frameRotationDegrees == 90 || frameRotationDegrees == 270
    silhouetteOverlayView.updateContour(
      contour = contour,
      state = nextState,
      mirrorX = cameraFacing == "front",
      sourceWidth = if (sourceRotated) frameHeight else frameWidth,
      sourceHeight = if (sourceRotated) frameWidth else frameHeight,
      rotationDegrees = 0,
      scaleType = CameraOverlayScaleType.FIT_CENTER
    )
    emitSilhouetteStatus()
    emitFrameDiagnostics()
  }

  private data class FrameLightStats(
    val brightness: Double,
    val contrast: Double
  )

  /**
   * Timing constants in milliseconds. A preview gets 1.2 s to stream, fallback frames refresh at
   * most every 66 ms, recovery retries wait 12 s, at most 2 recovery attempts are made, and
   * landmarks are held for 700 ms.
   */
  private companion object {
    private const val TAG = "ZallaLixPose"
    private const val ANALYSIS_ONLY_FALLBACK_DELAY_MS = 1_200L
    private const val FALLBACK_PREVIEW_FRAME_INTERVAL_MS = 66L
    private const val PREVIEW_RECOVERY_RETRY_DELAY_MS = 12_000L
    private const val MAX_PREVIEW_RECOVERY_ATTEMPTS = 2
    private const val LANDMARK_HOLD_MS = 700L
  }
}
