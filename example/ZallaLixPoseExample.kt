// The start: one short example that plays the host's part (an Expo app, which can't run here)
// under Robolectric. It loads the module that expo-module.config.json registers, calls each of its
// functions by name, shows its view on a started activity while the camera stand-in plays a folder
// of frames, and prints every result and event. Run it with the README's start command.
package com.zallalix.pose.example

import android.Manifest
import android.os.Looper
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.view.ViewGroup
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.core.app.ComponentActivity
import com.google.mlkit.common.internal.CommonComponentRegistrar
import com.google.mlkit.common.sdkinternal.MlKitContext
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.modules.Module
import java.io.File
import java.time.Duration
import java.util.Locale
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Runs under Robolectric, so the application, activity, main looper, permissions and
 * text-to-speech engine all live in this JVM and are driven by hand through their shadows.
 */
@RunWith(RobolectricTestRunner::class)
class ZallaLixPoseExample {
  /**
   * Advances the main looper's clock by ms and runs every task falling due in that span. Posted
   * view work, such as bind steps, delayed clears and events sent to the main thread, happens only
   * when this is called.
   */
  private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

  @Test
  fun run() {
    val text = System.getProperty("zallalix.example.text", "Sit back into the squat and keep your chest up.")
    val localeTag = System.getProperty("zallalix.example.locale", "en-SG")
    val cameraFacing = System.getProperty("zallalix.example.cameraFacing", "front")
    // targetFps must parse as an Int, or toInt throws before anything runs. For example,
    // -Dzallalix.example.targetFps=8 gives 8.
    val targetFps = System.getProperty("zallalix.example.targetFps", "8").toInt()
    // The folder is set only when none was given, so a frames folder passed on the command line
    // wins over example/frames.
    if (System.getProperty(ProcessCameraProvider.FRAMES_FOLDER_PROPERTY) == null) {
      System.setProperty(ProcessCameraProvider.FRAMES_FOLDER_PROPERTY, "example/frames")
    }

    // What an app's start-up and device give the module.
    val application = RuntimeEnvironment.getApplication()
    // Camera permission is granted up front. The view tests show that a view shown without it
    // sends camera_permission_denied instead of binding.
    shadowOf(application).grantPermissions(Manifest.permission.CAMERA)
    // ML Kit has to be initialised before any pose detector is built, so this comes before the
    // view is created.
    MlKitContext.initialize(application, listOf(CommonComponentRegistrar()))
    // Registers four voices with the simulated engine so speakCoachVoice has voices to choose
    // from. A voice is marked as needing the network exactly when its name ends with "network".
    listOf("en-GB" to "en-gb-x-gba-local", "en-US" to "en-us-x-sfg-female-local", "en-AU" to "en-au-x-aub-network", "fr-FR" to "fr-fr-x-frc-local")
      .forEach { (tag, name) -> ShadowTextToSpeech.addVoice(Voice(name, Locale.forLanguageTag(tag), Voice.QUALITY_HIGH, Voice.LATENCY_NORMAL, name.endsWith("network"), emptySet())) }
    // setup() takes the activity through create, start and resume, so the view is later attached
    // to a started host.
    val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()

    // Takes the first class name under android.modules in expo-module.config.json. The path is
    // relative to the working directory, so the run has to start from the project root.
    val moduleClass = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules").getString(0)
    // The class needs a public no-argument constructor, and the cast fails if it isn't a Module.
    val module = Class.forName(moduleClass).getDeclaredConstructor().newInstance() as Module
    // The context is set before definition() is built and before any call, which is the same order
    // the tests use.
    module.appContext = AppContext(application, activity)
    // Prints each view event's name and payload; the first argument is ignored.
    module.appContext.onViewEvent = { _, name, map -> println("$name $map") }
    val definition = module.definition()
    println("module ${definition.name} from $moduleClass")

    // Calls a module function by name with the given arguments, then prints the call together with
    // its return value.
    fun call(function: String, vararg args: Any?) = println("$function(${args.joinToString()}) = ${definition.call(function, *args)}")
    call("getModuleInfo")
    call("initialize", "mlkit")
    // The engine has not started yet, so this text waits. It is spoken only when the next line
    // reports SUCCESS by hand.
    call("speak", text)
    shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).onInitListener.onInit(TextToSpeech.SUCCESS)
    println("engine spoke: ${shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText}")
    // The arguments are text, locale tag, rate, pitch and preferNetwork. The engine is already
    // ready by now, so this text is spoken at once on the same engine instance.
    call("speakCoachVoice", text, localeTag, 0.92, 1.04, false)
    println("engine spoke: ${shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText}")
    call("getSpeechProfile")
    call("stopSpeech")

    // definition.view is null when the module declares no view; the !! makes the run stop here in
    // that case.
    val viewDefinition = definition.view!!
    val view = viewDefinition.createView(activity, module.appContext)
    // Props are set before the view is attached, so the first camera bind already uses them.
    viewDefinition.setProp(view, "cameraFacing", cameraFacing)
    viewDefinition.setProp(view, "targetFps", targetFps)
    activity.setContentView(view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    println("view ${viewDefinition.viewClass.simpleName} shown: cameraFacing=$cameraFacing targetFps=$targetFps frames=${System.getProperty(ProcessCameraProvider.FRAMES_FOLDER_PROPERTY)}")
    // Gives about three seconds of wall time. Each turn sleeps 10 ms so work on other threads can
    // progress, then idles the looper 10 ms so results posted to the main thread come out as
    // printed events.
    repeat(300) {
      Thread.sleep(10)
      idle(10)
    }

    (view.parent as ViewGroup).removeView(view)
    // The view has just been detached. Idling 1.5 s lets the delayed shutdown work run; the view
    // tests expect the pose detector to be closed within that time.
    idle(1_500)
    println("view detached")
    // dispose shuts the speech engine down and clears the speech profile, as the module tests
    // check.
    call("dispose")
  }
}
