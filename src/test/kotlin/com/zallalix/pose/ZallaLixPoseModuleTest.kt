/*
 * Calls ZallaLixPoseModule's functions by name through its definition while the text-to-speech
 * engine is simulated. Each test fires the engine's onInit by hand, then reads what it spoke, its
 * language and voice, and the rate and pitch it was given. Together the tests pin the speech
 * lifecycle: text waits until the engine reports ready, a failed engine is shut down and replaced
 * on the next call, stopSpeech keeps the engine, and dispose shuts it and resets the profile.
 * Module info, initialize, voice choice and getSpeechProfile are checked as well.
 */
package com.zallalix.pose

import android.content.pm.PackageInfo
import android.os.Bundle
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import java.util.Locale
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech

@RunWith(RobolectricTestRunner::class)
class ZallaLixPoseModuleTest {
  private val application = RuntimeEnvironment.getApplication()
  /**
   * JUnit builds a new test instance per test, so each test gets a fresh module. Its context has
   * an application but no activity.
   */
  private val definition = ZallaLixPoseModule().apply { appContext = AppContext(application) }.definition()

  /**
   * The most recently created engine, or null when none has been created.
   */
  private fun engine() = ShadowTextToSpeech.getLastTextToSpeechInstance()

  /**
   * The engine counts as started only once this runs; speak calls made before it are held.
   */
  private fun initEngine() = shadowOf(engine()).onInitListener.onInit(TextToSpeech.SUCCESS)

  private fun voice(name: String, tag: String, quality: Int = 300, network: Boolean = false) =
    Voice(name, Locale.forLanguageTag(tag), quality, 0, network, emptySet()).also(ShadowTextToSpeech::addVoice)

  // What the engine was told to use, in hundredths.
  private fun engineParam(key: String): Int {
    // Reads a private field of TextToSpeech by reflection.
    val field = TextToSpeech::class.java.getDeclaredField("mParams").apply { isAccessible = true }
    return (field.get(engine()) as Bundle).getInt(key)
  }

  private fun speakCoach(text: String, tag: String, rate: Double = 1.0, pitch: Double = 1.0, preferNetwork: Boolean = false) =
    definition.call("speakCoachVoice", text, tag, rate, pitch, preferNetwork)

  @Test
  fun getModuleInfoNamesTheModuleAndItsView() {
    val info = definition.call("getModuleInfo") as Map<*, *>
    assertEquals("ZallaLixPose", info["moduleName"])
    assertEquals(listOf("ZallaLixPoseView"), info["nativeViews"])
    assertEquals(true, info["shipsAiModel"])
    assertTrue(info.containsKey("poseSource"))
  }

  @Test
  fun initializeReportsTheModelLoadedOnlyForMlKit() {
    val mlkit = definition.call("initialize", "mlkit") as Map<*, *>
    assertEquals("mlkit", mlkit["adapter"])
    assertEquals(true, mlkit["modelLoaded"])
    assertEquals(true, mlkit["nativeModuleAvailable"])
    // The adapter name must match exactly: "MLKit" reports modelLoaded false.
    assertEquals(false, (definition.call("initialize", "MLKit") as Map<*, *>)["modelLoaded"])

    var resolved: Any? = null
    // The promise form is expected to resolve with the same map as initialize("mlkit"). Only
    // resolve is overridden here.
    ModuleAvailabilityPromiseFunction()(arrayOf("mlkit"), object : Promise {
      override fun resolve(value: Any?) { resolved = value }
    })
    assertEquals(mlkit, resolved)
  }

  @Test
  fun speakQueuesUntilTheEngineIsReadyThenSpeaksTheLatestOnceWithTheDefaultProfile() {
    // Both texts are trimmed and both calls return true, but only the latest is spoken once the
    // engine is ready.
    assertEquals(true, definition.call("speak", "  Knees out  "))
    assertEquals(true, definition.call("speak", "  Chest up  "))
    assertTrue(shadowOf(engine()).spokenTextList.isEmpty())

    initEngine()
    assertEquals(listOf("Chest up"), shadowOf(engine()).spokenTextList)
    assertEquals(Locale.forLanguageTag("en-SG"), shadowOf(engine()).currentLanguage)
    // 92 and 104 are the default rate of 0.92 and pitch of 1.04, in hundredths.
    assertEquals(92, engineParam("rate"))
    assertEquals(104, engineParam("pitch"))
  }

  @Test
  fun anEngineThatFailsToStartIsReplacedByTheNextCall() {
    definition.call("speak", "One")
    val failed = engine()
    // An ERROR init shuts that engine down. The next speak builds a new one rather than reusing
    // it.
    shadowOf(failed).onInitListener.onInit(TextToSpeech.ERROR)
    assertTrue(shadowOf(failed).isShutdown)

    assertEquals(true, definition.call("speak", "Two"))
    assertNotSame(failed, engine())
    initEngine()
    assertEquals(listOf("Two"), shadowOf(engine()).spokenTextList)
  }

  @Test
  fun blankTextStartsNoEngineAndLongTextIsCut() {
    // Whitespace-only text returns false and creates no engine at all.
    assertEquals(false, definition.call("speak", "   "))
    assertNull(engine())

    definition.call("speak", "a".repeat(300))
    initEngine()
    // 300 characters are cut to the first 220.
    assertEquals(220, shadowOf(engine()).lastSpokenText.length)
  }

  @Test
  fun speakCoachVoicePicksTheBestVoiceOfTheLanguageAndClampsRateAndPitch() {
    voice("en-us-x-standard", "en-US")
    val british = voice("en-gb-x-standard", "en-GB")
    voice("fr-fr-x-samantha", "fr-FR")
    // An empty tag is treated like en-SG here. Rate 3.0 is clamped to 1.15 and pitch 0.1 to 0.90.
    assertEquals(true, speakCoach("Go", "", rate = 3.0, pitch = 0.1))
    initEngine()
    // Without a Singapore voice, Britain comes before the United States; French is never chosen.
    assertEquals(british, engine().voice)
    assertEquals(115, engineParam("rate"))
    assertEquals(90, engineParam("pitch"))

    // With the engine already ready, the new values apply at once. Rate 0.1 becomes 0.75 and pitch
    // 9.0 becomes 1.20, so the ranges are 0.75 to 1.15 and 0.90 to 1.20.
    speakCoach("Go", "en-SG", rate = 0.1, pitch = 9.0)
    assertEquals(75, engineParam("rate"))
    assertEquals(120, engineParam("pitch"))
  }

  @Test
  fun voiceNameHintsOutweighTheRegionAndNetworkVoicesNeedPreferNetwork() {
    voice("en-gb-x-standard", "en-GB")
    val american = voice("en-us-x-female", "en-US")
    voice("en-us-x-guy", "en-SG")
    speakCoach("Go", "en-SG")
    initEngine()
    // The en-US voice named "en-us-x-female" is chosen over the voice tagged en-SG.
    assertEquals(american, engine().voice)

    val offline = voice("en-au-x-emma-local", "en-AU", quality = 300)
    val online = voice("en-au-x-emma-network", "en-AU", quality = 350, network = true)
    speakCoach("Go", "en-AU")
    // The network voice has the higher quality, but it is skipped unless preferNetwork is true.
    assertEquals(offline, engine().voice)
    speakCoach("Go", "en-AU", preferNetwork = true)
    assertEquals(online, engine().voice)
  }

  @Test
  fun getSpeechProfileReportsTheChosenVoiceOrTheRequestedLocaleWithoutOne() {
    // With this package installed, the ready profile reports it as enginePackage.
    shadowOf(application.packageManager).installPackage(PackageInfo().apply { packageName = "com.google.android.tts" })
    voice("en-gb-x-network", "en-GB", network = true)
    speakCoach("Guten Tag", "de-DE")
    // ready stays false until onInit succeeds.
    assertEquals(false, (definition.call("getSpeechProfile") as Map<*, *>)["ready"])
    initEngine()
    // With no de-DE voice registered, only the language is set. voiceName stays null and
    // voiceLocale is the requested tag.
    assertEquals(Locale.GERMANY, shadowOf(engine()).currentLanguage)
    assertEquals(
      mapOf("ready" to true, "enginePackage" to "com.google.android.tts", "voiceName" to null, "voiceLocale" to "de-DE", "requiresNetwork" to false),
      definition.call("getSpeechProfile"),
    )

    // The engine is ready, so the profile changes immediately to the chosen network voice.
    speakCoach("Hello", "en-GB", preferNetwork = true)
    val profile = definition.call("getSpeechProfile") as Map<*, *>
    assertEquals("en-gb-x-network", profile["voiceName"])
    assertEquals("en-GB", profile["voiceLocale"])
    assertEquals(true, profile["requiresNetwork"])
  }

  @Test
  fun stopSpeechKeepsTheEngineReadySoTheNextCallSpeaksAtOnce() {
    definition.call("speak", "One")
    initEngine()
    assertEquals(true, definition.call("stopSpeech"))
    // The engine is stopped but not shut down.
    assertTrue(shadowOf(engine()).isStopped)
    assertFalse(shadowOf(engine()).isShutdown)

    val engine = engine()
    definition.call("speak", "Two")
    // The same instance speaks "Two" straight away, without another onInit.
    assertEquals(listOf("One", "Two"), shadowOf(engine).spokenTextList)
    assertEquals(true, (definition.call("getSpeechProfile") as Map<*, *>)["ready"])
  }

  @Test
  fun disposeShutsTheEngineDownClearsTheProfileAndTheNextCallBuildsAFreshOne() {
    voice("en-sg-x-standard", "en-SG")
    definition.call("speak", "One")
    initEngine()
    val first = engine()
    // dispose returns true and shuts the engine down. The profile then reports nothing chosen and
    // not ready, and the next speak builds a new engine.
    assertEquals(true, definition.call("dispose"))
    assertTrue(shadowOf(first).isShutdown)
    assertEquals(
      mapOf("ready" to false, "enginePackage" to null, "voiceName" to null, "voiceLocale" to null, "requiresNetwork" to false),
      definition.call("getSpeechProfile"),
    )

    definition.call("speak", "Two")
    assertNotSame(first, engine())
    initEngine()
    assertEquals("Two", shadowOf(engine()).lastSpokenText)
  }
}
