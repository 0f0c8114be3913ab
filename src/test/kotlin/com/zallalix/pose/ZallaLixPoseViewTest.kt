/*
 * Drives ZallaLixPoseView end to end under Robolectric with native graphics. Each test builds the
 * view from the module's view definition, sets props and attaches it to an activity. It then
 * offers synthetic 120x160 luma frames through ProcessCameraProvider.offerFrame and inspects the
 * events sent through the app context, and for the silhouette the overlay's rendered pixels. The
 * helpers alternate 10 ms real sleeps with looper idles until a matching event arrives or ten
 * seconds pass. After each test the shared static camera settings are restored and every shown
 * view is detached.
 */
package com.zallalix.pose

import android.Manifest
import android.app.Activity
import android.content.pm.ApplicationInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.camera.core.CameraSelector
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ComponentActivity
import com.google.mlkit.common.MlKitException
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.pose.PoseDetector
import expo.modules.kotlin.AppContext
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ZallaLixPoseViewTest {
  private val application = RuntimeEnvironment.getApplication()
  /**
   * A CopyOnWriteArrayList lets the test filter and iterate the list while new events are being
   * appended.
   */
  private val events = CopyOnWriteArrayList<Pair<String, Map<String, Any?>>>()
  private val module = ZallaLixPoseModule()
  private val definition by lazy { module.definition().view!! }
  /**
   * Every shown view is kept here, so stop() can detach views that a later setContentView
   * replaced.
   */
  private val views = mutableListOf<View>()
  private lateinit var view: ZallaLixPoseView

  @Before
  fun start() {
    shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
    // The ML Kit context is process-wide, so it is initialised only when getInstance throws.
    if (runCatching { MlKitContext.getInstance() }.isFailure) {
      MlKitContext.initialize(application, listOf(CommonComponentRegistrar()))
    }
    // A fresh started ComponentActivity for each test; errorsAreSentWithTheirCodes swaps in other
    // activities.
    module.appContext = AppContext(application, Robolectric.buildActivity(ComponentActivity::class.java).setup().get())
    module.appContext.onViewEvent = { _, name, map -> events += name to map }
  }

  @After
  fun stop() {
    // Detaching unbinds the camera. The idle runs the posted work before the static camera
    // settings change back.
    views.forEach { (it.parent as? ViewGroup)?.removeView(it) }
    idle()
    // Restores the two static settings the tests alter: preview streaming and the available lens
    // facings.
    ProcessCameraProvider.previewStreams = true
    ProcessCameraProvider.lensFacings += listOf(CameraSelector.LENS_FACING_FRONT, CameraSelector.LENS_FACING_BACK)
  }

  private fun idle(ms: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  /**
   * Props are set before the view is attached, so the first bind already uses them. The idle lets
   * that bind finish and send its first diagnostics.
   */
  private fun show(vararg props: Pair<String, Any?>): ZallaLixPoseView {
    val activity = module.appContext.currentActivity!!
    view = definition.createView(activity, module.appContext) as ZallaLixPoseView
    props.forEach { (name, value) -> definition.setProp(view, name, value) }
    activity.setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    views += view
    idle()
    return view
  }

  /**
   * Idles after every prop, so the rebind or redraw it causes has happened before the test
   * asserts.
   */
  private fun set(name: String, value: Any?) {
    definition.setProp(view, name, value)
    idle()
  }

  // A 120x160 frame, black but for a lit upright rectangle; the pose stand-in's landmarks span
  // x 0.33..0.67 and y 0.08..0.88.
  private fun figure(top: Float = 0.05f, bottom: Float = 0.95f, left: Float = 0.3f, right: Float = 0.7f, luma: Int = 230) =
    ByteArray(W * H) { index ->
      val x = (index % W + 0.5f) / W
      // Pixel centres are tested against the bounds. Row 7 gives y = 7.5/160 ≈ 0.047, just above
      // the default top of 0.05, while row 8 gives 0.053 and is lit.
      val y = (index / W + 0.5f) / H
      // A luma over 127 becomes a negative signed byte; the bits are unchanged.
      if (x in left..right && y in top..bottom) luma.toByte() else 0
    }

  // Hands the frame to the camera until an event of that name passes the check.
  private fun feedUntil(frame: ByteArray, name: String, check: (Map<String, Any?>) -> Boolean = { true }): Map<String, Any?> {
    // Only events sent after this point can match, so a stale event from earlier in the test is
    // never returned.
    val from = events.size
    val deadline = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < deadline) {
      // The same frame is offered on every pass; whether it was accepted is not checked here.
      ProcessCameraProvider.offerFrame(W, H, frame)
      Thread.sleep(10)
      idle()
      // Returns the latest matching event so far, so the check sees the newest state.
      events.drop(from).lastOrNull { it.first == name && check(it.second) }?.let { return it.second }
    }
    throw AssertionError("No matching $name; last events: ${events.drop(from).takeLast(3)}")
  }

  /**
   * Keeps offering frames for a fixed wall time whatever events arrive; the rate and diagnostics
   * tests count events over this window.
   */
  private fun feedFor(ms: Long, frame: ByteArray) {
    val until = System.currentTimeMillis() + ms
    while (System.currentTimeMillis() < until) {
      ProcessCameraProvider.offerFrame(W, H, frame)
      Thread.sleep(10)
      idle()
    }
  }

  /**
   * Throws NoSuchElementException when no event of that name has been sent.
   */
  private fun last(name: String) = events.last { it.first == name }.second

  private fun named(name: String) = events.filter { it.first == name }.map { it.second }

  /**
   * single() fails unless exactly one child of that type exists.
   */
  private inline fun <reified T : View> child() = (0 until view.childCount).map(view::getChildAt).filterIsInstance<T>().single()

  /**
   * Renders the overlay into a new bitmap, so the result reflects its state at the current looper
   * time. opacity reads SystemClock, which moves forward with idle.
   */
  private fun overlayPixels(): Bitmap {
    val overlay = child<SilhouetteOverlayView>()
    return Bitmap.createBitmap(overlay.width, overlay.height, Bitmap.Config.ARGB_8888).also { overlay.draw(Canvas(it)) }
  }

  /**
   * Counts every pixel with any alpha at all.
   */
  private fun Bitmap.painted() = IntArray(width * height).also { getPixels(it, 0, width, 0, 0, width, height) }.count { Color.alpha(it) > 0 }

  /**
   * Maps a normalised frame point through the same kind of transform, unrotated, to find the
   * overlay pixel the test expects to be drawn.
   */
  private fun Bitmap.at(x: Float, y: Float, mirrored: Boolean): Int {
    val point = CameraOverlayTransform(CameraOverlayTransformConfig(W, H, 0, width, height, mirrored)).mapNormalized(floatArrayOf(x, y))
    return getPixel(point[0].toInt(), point[1].toInt())
  }

  @Test
  fun poseResultsCarryThe33NormalizedLandmarksOfLitFramesOnly() {
    show("targetFps" to 30)
    val result = feedUntil(figure(), "onPoseResult")
    // One person in a 120x160 frame, reported as coming from mlkit.
    assertEquals(listOf("mlkit", 120, 160, 1), listOf(result["source"], result["imageWidth"], result["imageHeight"], result["detectedPersonCount"]))
    val landmarks = result["landmarks"] as List<*>
    assertEquals((0..32).toList(), landmarks.map { (it as Map<*, *>)["index"] })
    val nose = landmarks[0] as Map<*, *>
    assertEquals(0.5, nose["x"] as Double, 0.01)
    assertEquals(0.1, nose["y"] as Double, 0.01)
    // Confidence is expected to equal the figure's luma over 255, here 230/255.
    assertEquals(230 / 255.0, nose["confidence"] as Double, 0.001)
    assertEquals(nose["confidence"], nose["visibility"])
    assertEquals(0.0, nose["z"])

    events.clear()
    // Black frames: waits until more pose results have been received than frames emitted, that is,
    // at least one result was not sent as onPoseResult.
    feedUntil(ByteArray(W * H), "onPoseDiagnostics") { it["poseResultsReceived"] as Int > it["poseFramesEmitted"] as Int }
    assertTrue(named("onPoseResult").isEmpty())

    set("modelMode", "accurate")
    feedUntil(figure(), "onPoseResult")
    assertEquals("accurate", feedUntil(figure(), "onPoseDiagnostics")["modelMode"])
    assertTrue(named("onPoseError").isEmpty())
  }

  @Test
  fun bodyReadinessNamesThePartsOutOfFrame() {
    show("targetFps" to 30)
    // A figure cut off at 0.55 leaves the knees and feet out of frame, so movement is not ready.
    val cutOff = feedUntil(figure(bottom = 0.55f), "onPoseDiagnostics") { it["personDetected"] == true }
    assertEquals(listOf("knees", "feet"), cutOff["missingBodyParts"])
    assertEquals(false, cutOff["movementReady"])

    val whole = feedUntil(figure(), "onPoseDiagnostics") { it["movementReady"] == true }
    assertEquals(emptyList<String>(), whole["missingBodyParts"])
  }

  @Test
  fun theSilhouetteIsDrawnWhereTheTransformPutsItInThePropsColour() {
    show("targetFps" to 30, "silhouetteColor" to "#FF0000", "silhouetteGlowEnabled" to false)
    // A figure left of centre; the front lens mirrors it to the right.
    val status = feedUntil(figure(left = 0.1f, right = 0.45f), "onSilhouetteStatusChange") { it["detected"] == true }
    // The figure spans 0.35 by 0.9 of the frame, which gives a coverage of about 0.315, within
    // 0.05.
    assertEquals(0.35 * 0.9, status["coverage"] as Double, 0.05)
    assertTrue(status["averageConfidence"] as Double > 0.5)
    val drawn = overlayPixels()
    // Or-ing with BLACK forces alpha to 255 so only the RGB values are compared. 0.27 lies inside
    // the figure (0.1 to 0.45); it is drawn mirrored, and the unmirrored spot stays empty.
    assertEquals(Color.RED, drawn.at(0.27f, 0.5f, mirrored = true) or Color.BLACK)
    assertEquals(0, drawn.at(0.27f, 0.5f, mirrored = false))

    set("silhouetteGlowEnabled", true)
    // The glow adds a wider stroke, so more pixels are painted.
    assertTrue(overlayPixels().painted() > drawn.painted())
    set("showSilhouette", false)
    // showSilhouette false hides the drawing; setting it to null afterwards restores the default.
    assertEquals(0, overlayPixels().painted())
    set("showSilhouette", null)

    // A lost mask holds the contour, then fades it out.
    feedUntil(ByteArray(W * H), "onSilhouetteStatusChange") { it["state"] == "lost" }
    // Alpha during the hold is taken first, then 350 ms later while fading. By a further 200 ms
    // nothing is painted.
    val held = Color.alpha(overlayPixels().at(0.27f, 0.5f, mirrored = true))
    idle(350)
    val fading = Color.alpha(overlayPixels().at(0.27f, 0.5f, mirrored = true))
    assertTrue("$held > $fading > 0", held > fading && fading > 0)
    idle(200)
    assertEquals(0, overlayPixels().painted())
  }

  @Test
  fun debugMarksAreDrawnOnlyInDebuggableApps() {
    show("targetFps" to 30, "silhouetteGlowEnabled" to false)
    feedUntil(figure(), "onSilhouetteStatusChange") { it["detected"] == true }
    val plain = overlayPixels().painted()
    set("debugSegmentation", true)
    // Debug marks are ignored while the app is not debuggable. The prop is applied again after the
    // flag changes, and the test expects it to take effect only then.
    assertEquals(plain, overlayPixels().painted())
    application.applicationInfo.flags = application.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    set("debugSegmentation", true)
    assertTrue(overlayPixels().painted() > plain)
  }

  @Test
  fun diagnosticsFollowBindStepsAndAtMostEvery500MsFromFrames() {
    show("targetFps" to 30, "showFramingGuide" to false)
    val bound = last("onPoseDiagnostics")
    // Right after show: one successful bind, with the preview bound and streaming, and the framing
    // guide off as set.
    assertEquals(listOf(1, true, "STREAMING", false), listOf(bound["bindSuccessCount"], bound["previewBound"], bound["previewStreamState"], bound["showFramingGuide"]))
    assertTrue(bound.keys.containsAll(listOf("framesSeen", "averageInferenceMs", "silhouetteState", "lastError", "cameraPermission")))

    feedUntil(figure(), "onPoseResult")
    events.clear()
    feedFor(1_200, figure())
    val fromFrames = named("onPoseDiagnostics")
    // 1.2 s of frames yields one to three diagnostics, in line with at most one per 500 ms.
    assertTrue("${fromFrames.size} diagnostics", fromFrames.size in 1..3)
  }

  @Test
  fun errorsAreSentWithTheirCodes() {
    // Returns the codes and clears events, so each step sees only its own errors.
    fun codes() = named("onPoseError").map { it["code"] }.also { events.clear() }

    shadowOf(application).denyPermissions(Manifest.permission.CAMERA)
    show()
    assertEquals("Camera permission is required for Android ML Kit pose detection.", last("onPoseError")["message"])
    assertEquals("camera_permission_denied", codes().first())

    shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
    // A plain Activity is not a lifecycle owner, so binding reports missing_lifecycle_owner.
    module.appContext.currentActivity = Robolectric.buildActivity(Activity::class.java).setup().get()
    show()
    assertEquals("missing_lifecycle_owner", codes().first())

    module.appContext.currentActivity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
    // With the back lens removed, binding to the back camera fails.
    ProcessCameraProvider.lensFacings -= CameraSelector.LENS_FACING_BACK
    show("cameraFacing" to "back")
    assertEquals("camera_bind_failed", codes().first())

    show("targetFps" to 30)
    // A frame whose luma plane is cut short fails in the detector.
    feedUntil(ByteArray(W), "onPoseError")
    // The cut-short frame holds W bytes, a single row, instead of W * H.
    assertEquals("mlkit_pose_failed", codes().first())
  }

  @Test
  fun aPreviewThatNeverStreamsFallsBackToAnalysisFramesShownLifted() {
    // The preview never reports streaming in this test.
    ProcessCameraProvider.previewStreams = false
    show("targetFps" to 30)
    idle(1_200)
    val fallback = last("onPoseDiagnostics")
    // After 1.2 s the view has switched to the analysis-only fallback.
    assertEquals(listOf(true, false, "ANALYSIS_ONLY"), listOf(fallback["analysisOnlyFallbackActive"], fallback["previewBound"], fallback["previewStreamState"]))

    // A dim figure of luma 60 is shown in the fallback image with a colour filter set.
    feedUntil(figure(luma = 60), "onPoseDiagnostics") { it["fallbackPreviewVisible"] == true }
    val image = child<ImageView>()
    assertEquals(View.VISIBLE, image.visibility)
    assertEquals(W, (image.drawable as BitmapDrawable).bitmap.width)
    assertNotNull(image.colorFilter)
    // Frames on show keep the analysis-only bind.
    idle(13_000)
    // No preview retries happen while fallback frames are on show.
    assertEquals(0, last("onPoseDiagnostics")["previewRetryAttempts"])
  }

  @Test
  fun withoutFallbackFramesThePreviewIsRetriedAtMostTwice() {
    ProcessCameraProvider.previewStreams = false
    show()
    idle(60_000)
    // Without frames, 60 s of idling gives two preview retries and six binds in all.
    assertEquals(listOf(2, 6, true), last("onPoseDiagnostics").let { listOf(it["previewRetryAttempts"], it["bindSuccessCount"], it["analysisOnlyFallbackActive"]) })

    events.clear()
    set("analysisOnlyFallbackEnabled", false)
    set("resetToken", 1)
    // With the fallback disabled and a reset applied, it never activates. After another 60 s the
    // count stands at two retries and ten binds.
    idle(60_000)
    val diagnostics = named("onPoseDiagnostics")
    assertFalse(diagnostics.any { it["analysisOnlyFallbackActive"] == true })
    assertEquals(listOf(2, 10), diagnostics.last().let { listOf(it["previewRetryAttempts"], it["bindSuccessCount"]) })
  }

  @Test
  fun propsRebindTheCameraAndNullRestoresTheirDefaults() {
    show("targetFps" to 30)
    set("isActive", false)
    // Deactivating unbinds the camera and stops the stream.
    assertEquals(listOf(false, "STOPPED"), last("onPoseDiagnostics").let { listOf(it["previewBound"], it["previewStreamState"]) })
    // While inactive, offered frames are refused.
    assertFalse(ProcessCameraProvider.offerFrame(W, H, figure()))
    set("isActive", true)
    // Reactivating rebinds, bringing the bind count to 2.
    assertEquals(listOf(true, 2), last("onPoseDiagnostics").let { listOf(it["previewBound"], it["bindSuccessCount"]) })

    set("targetFps", 100)
    set("showFramingGuide", false)
    set("cameraFacing", "back")
    // targetFps 100 is reported as 30, and after the three prop changes bindSuccessCount is 3.
    assertEquals(listOf("back", 3, 30, false), last("onPoseDiagnostics").let { listOf(it["selectedLensFacing"], it["bindSuccessCount"], it["targetFps"], it["showFramingGuide"]) })

    feedUntil(figure(), "onSilhouetteStatusChange") { it["detected"] == true }
    set("resetToken", 7)
    // resetToken sets the silhouette state back to none and rebinds, bringing the bind count to 4.
    assertEquals("none", last("onSilhouetteStatusChange")["state"])
    assertEquals(4, last("onPoseDiagnostics")["bindSuccessCount"])

    set("targetFps", null)
    set("showFramingGuide", null)
    set("cameraFacing", null)
    // Null props restore the front lens, a target of 8 fps and the framing guide.
    assertEquals(listOf("front", 8, true), last("onPoseDiagnostics").let { listOf(it["selectedLensFacing"], it["targetFps"], it["showFramingGuide"]) })
  }

  @Test
  fun detachUnbindsReleasesTheFallbackImageAndClosesTheDetectorsLater() {
    ProcessCameraProvider.previewStreams = false
    show("targetFps" to 30)
    idle(1_200)
    feedUntil(figure(), "onPoseDiagnostics") { it["fallbackPreviewVisible"] == true }
    // Reads the private poseDetector field by reflection.
    val detector = ZallaLixPoseView::class.java.getDeclaredField("poseDetector").apply { isAccessible = true }.get(view) as PoseDetector
    // A closed detector fails process() with UNAVAILABLE, which is what closed() checks for.
    fun closed() = (detector.process(InputImage.fromBitmap(Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888), 0)).exception as MlKitException).errorCode == MlKitException.UNAVAILABLE

    (view.parent as ViewGroup).removeView(view)
    // After detach, frames are refused and the fallback image's bitmap is released.
    assertFalse(ProcessCameraProvider.offerFrame(W, H, figure()))
    assertNull((child<ImageView>().drawable as BitmapDrawable).bitmap)
    // The detector is still open 1.4 s after detach and closed by 1.5 s.
    idle(1_400)
    assertFalse(closed())
    idle(100)
    assertTrue(closed())
  }

  @Test
  fun framesAreAnalysedNoFasterThanTargetFps() {
    // At 2 fps, about 1.1 s of frames should give one to three results.
    show("targetFps" to 2)
    feedUntil(figure(), "onPoseResult")
    events.clear()
    feedFor(1_100, figure())
    assertTrue(named("onPoseResult").size in 1..3)
  }

  @Test
  fun landmarksBetweenTheThresholdsAreSeenButNotReadyAndAreHeld700Ms() {
    show("targetFps" to 30)
    // Below the hips the figure is at 0.45: over the 0.38 detection threshold, under minConfidence 0.5.
    val dim = figure().also { frame -> for (index in W * H * 55 / 100 until W * H) if (frame[index] != 0.toByte()) frame[index] = 115.toByte() }
    // Lit pixels from 55% of the rows down (row 88 of 160) become 115, that is, 115/255 ≈ 0.45.
    val seen = feedUntil(dim, "onPoseDiagnostics") { it["personDetected"] == true }
    assertEquals(listOf(emptyList<String>(), false), listOf(seen["missingBodyParts"], seen["movementReady"]))
    set("minConfidence", 0.4)
    // After minConfidence is lowered to 0.4, the 0.45 landmarks count toward readiness.
    feedUntil(dim, "onPoseDiagnostics") { it["movementReady"] == true }

    // Re-applying isActive sends the diagnostics of the frame just analysed.
    fun missingAfterKneesLeave(): Any? {
      // Waits for a result in which landmark 25 has confidence 0, then sets isActive to get fresh
      // diagnostics.
      feedUntil(figure(bottom = 0.55f), "onPoseResult") { ((it["landmarks"] as List<*>)[25] as Map<*, *>)["confidence"] == 0.0 }
      set("isActive", true)
      return last("onPoseDiagnostics")["missingBodyParts"]
    }
    // Straight after the knees leave they are still held, so nothing is reported missing.
    assertEquals(emptyList<String>(), missingAfterKneesLeave())
    Thread.sleep(800)
    // After more than the 700 ms hold, the knees and feet are reported missing.
    assertEquals(listOf("knees", "feet"), missingAfterKneesLeave())
  }

  @Test
  fun silhouetteStatesArePartialAtTheEdgeReadyAndLostOnlyAfterAVisibleOne() {
    show("targetFps" to 30)
    val dark = ByteArray(W * H)
    // Dark frames give none, and lost never appears before a silhouette has been seen.
    assertEquals("none", feedUntil(dark, "onSilhouetteStatusChange")["state"])
    assertTrue(named("onSilhouetteStatusChange").none { it["state"] == "lost" })
    // A figure reaching the bottom edge is partial.
    assertEquals("partial", feedUntil(figure(bottom = 1f), "onSilhouetteStatusChange") { it["detected"] == true }["state"])
    feedUntil(figure(), "onSilhouetteStatusChange") { it["state"] == "ready" }
    feedUntil(dark, "onSilhouetteStatusChange") { it["state"] == "lost" }
    // A lost silhouette reports detected false and a coverage of 0.
    assertEquals(listOf(false, 0.0), last("onSilhouetteStatusChange").let { listOf(it["detected"], it["coverage"]) })
    feedUntil(dark, "onSilhouetteStatusChange") { it["state"] == "none" }

    // At 0.6 the figure is under the 0.65 default threshold until silhouetteThreshold lowers it.
    val faint = figure(luma = 153)
    // The faint figure has luma 153, about 0.6, under the default threshold of 0.65.
    events.clear()
    feedFor(300, faint)
    assertTrue(named("onSilhouetteStatusChange").none { it["detected"] == true })
    set("silhouetteThreshold", 0.5)
    // After silhouetteThreshold is lowered to 0.5, the faint figure is detected.
    feedUntil(faint, "onSilhouetteStatusChange") { it["detected"] == true }

    set("silhouetteEnabled", false)
    // Disabling the silhouette reports none at once. After that, no status events are sent and the
    // overlay stays empty.
    assertEquals("none", last("onSilhouetteStatusChange")["state"])
    events.clear()
    feedUntil(figure(), "onPoseResult")
    assertTrue(named("onSilhouetteStatusChange").isEmpty())
    assertEquals(0, overlayPixels().painted())
  }

  private companion object {
    /**
     * The frame width and height used by figure, offerFrame and the pixel lookup in at().
     */
    const val W = 120
    const val H = 160
  }
}
