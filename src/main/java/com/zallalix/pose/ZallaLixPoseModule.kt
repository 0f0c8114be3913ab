/*
 * Exposes a text-to-speech coach voice to JavaScript and registers the pose camera view with its
 * events and props. Every speak call goes through speakText, which either speaks at once on a
 * ready engine or stores one pending request and creates an engine whose init listener later
 * speaks it. Before each utterance, applyCoachVoiceProfile scores the engine's voices, picks one
 * and records it in fields that getSpeechProfile reports. speakText and the init listener share
 * the engine, readiness and pending request under the module's monitor. dispose tears all of this
 * down, so the next speak starts over.
 */
package com.zallalix.pose

import android.content.Context
import android.media.AudioAttributes
import android.speech.tts.TextToSpeech
import android.speech.tts.Voice
import android.util.Log

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import expo.modules.kotlin.views.decorators.UseCSSProps

import java.util.Locale

class ZallaLixPoseModule : Module() {
  private var textToSpeech: TextToSpeech? = null
  /**
   * Set only by the init listener and cleared by stopSpeechEngine. speakText speaks directly only
   * while this is true; otherwise it queues the request.
   */
  private var textToSpeechReady = false
  /**
   * Holds at most one request. Each call made before the engine is ready replaces the previous
   * one, so only the latest text is spoken after init.
   */
  private var pendingSpeech: PendingSpeech? = null
  /**
   * These four fields describe the last voice chosen and the engine package picked, and are what
   * getSpeechProfile returns.
   */
  private var selectedVoiceName: String? = null
  private var selectedVoiceLocale: String? = null
  private var selectedVoiceRequiresNetwork = false
  private var selectedEnginePackage: String? = null

  /**
   * getPackageInfo throws when the package is not installed. That turns into null, and the engine
   * is then built with the system default.
   */
  private fun preferredTtsEngine(context: Context): String? =
    if (
      try {
        context.packageManager.getPackageInfo(GOOGLE_TTS_PACKAGE, 0)
        true
      } catch (error: Exception) {
        false
      }
    ) {
      GOOGLE_TTS_PACKAGE
    } else {
      null
    }

  // Favours voices from the requested region, female-sounding names and offline voices
  // unless a network voice is preferred.
  private fun scoreCoachVoice(voice: Voice, desiredLocale: Locale, preferNetwork: Boolean): Int {
    // A voice from the requested country always gets 500; other voices fall to the fixed list. For
    // example, with en-SG requested, an en-GB voice gets 360 and an en-IN voice gets 120.
    val countryMatch = when {
      voice.locale.country.equals(desiredLocale.country, ignoreCase = true) -> 500
      voice.locale.country.equals("SG", ignoreCase = true) -> 420
      voice.locale.country.equals("GB", ignoreCase = true) -> 360
      voice.locale.country.equals("US", ignoreCase = true) -> 320
      voice.locale.country.equals("AU", ignoreCase = true) -> 280
      else -> 120
    }
    val searchableVoice = "${voice.name} ${voice.features?.joinToString(" ") ?: ""}".lowercase(Locale.ROOT)
    // Female hints are checked first, so a name containing "female" scores 1200 even though it
    // also contains "male".
    val gender = when {
      FEMALE_VOICE_HINTS.any { searchableVoice.contains(it) } -> 1200
      MALE_VOICE_HINTS.any { searchableVoice.contains(it) } -> -900
      else -> 0
    }
    val networkScore = when {
      !voice.isNetworkConnectionRequired -> 160
      preferNetwork -> 120
      else -> -260
    }

    // Example: a voice with quality 400 and latency 200, matching the requested country, with a
    // female hint and offline, scores 2000 - 200 + 500 + 1200 + 160 = 3660. The gender term
    // outweighs any country difference.
    return voice.quality * 5 - voice.latency + countryMatch + gender + networkScore
  }

  private fun applyCoachVoiceProfile(
    speech: TextToSpeech,
    localeTag: String,
    speechRate: Float,
    pitch: Float,
    preferNetwork: Boolean
  ) {
    // A blank tag falls back to en-SG.
    val desiredLocale = Locale.forLanguageTag(localeTag.ifBlank { NATURAL_COACH_LOCALE })
    // A null voices set, or no voice accepted by VoiceLanguageFilter, leaves bestVoice null and
    // leads to the setLanguage branch.
    val bestVoice = speech.voices
      ?.asSequence()
      ?.filter(VoiceLanguageFilter(desiredLocale))
      ?.maxByOrNull { scoreCoachVoice(it, desiredLocale, preferNetwork) }

    if (bestVoice != null) {
      speech.voice = bestVoice
      selectedVoiceName = bestVoice.name
      selectedVoiceLocale = bestVoice.locale.toLanguageTag()
      selectedVoiceRequiresNetwork = bestVoice.isNetworkConnectionRequired
    } else {
      // No voice for that language, so the engine picks one from the locale. The recorded locale
      // falls back to the requested tag when the engine reports no voice.
      speech.setLanguage(desiredLocale)
      selectedVoiceName = speech.voice?.name
      selectedVoiceLocale = speech.voice?.locale?.toLanguageTag() ?: desiredLocale.toLanguageTag()
      selectedVoiceRequiresNetwork = speech.voice?.isNetworkConnectionRequired == true
    }
    // Rate, pitch and audio attributes are reapplied on every call because the engine is shared
    // and each request may carry other values.
    speech.setSpeechRate(speechRate)
    speech.setPitch(pitch)
    speech.setAudioAttributes(
      AudioAttributes.Builder()
        .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
        .setUsage(AudioAttributes.USAGE_ASSISTANCE_ACCESSIBILITY)
        .build()
    )
    Log.i(
      TAG,
      "Natural coach voice engine=$selectedEnginePackage voice=$selectedVoiceName locale=$selectedVoiceLocale network=$selectedVoiceRequiresNetwork rate=$speechRate pitch=$pitch"
    )
  }

  @Synchronized
  private fun speakText(
    rawText: String,
    localeTag: String = NATURAL_COACH_LOCALE,
    requestedSpeechRate: Float = NATURAL_COACH_SPEECH_RATE,
    requestedPitch: Float = NATURAL_COACH_PITCH,
    preferNetwork: Boolean = false
  ): Boolean {
    // Text is trimmed and capped at 220 characters. Blank input returns false without touching the
    // engine.
    val spokenText = rawText.trim().take(220)
    if (spokenText.isBlank()) return false
    // Out-of-range values are clamped; for example, a rate of 1.5 becomes 1.15 and a pitch of 0.5
    // becomes 0.90.
    val speechRate = requestedSpeechRate.coerceIn(0.75f, 1.15f)
    val pitch = requestedPitch.coerceIn(0.90f, 1.20f)

    val existingEngine = textToSpeech
    if (existingEngine != null && textToSpeechReady) {
      applyCoachVoiceProfile(existingEngine, localeTag, speechRate, pitch, preferNetwork)
      // QUEUE_FLUSH drops whatever is playing or queued, so each call interrupts the previous
      // utterance. The result is false only when speak reports ERROR.
      return existingEngine.speak(
        spokenText,
        TextToSpeech.QUEUE_FLUSH,
        null,
        "ascendra-${System.currentTimeMillis()}"
      ) != TextToSpeech.ERROR
    }

    // From here the engine is missing or still initialising. Without a React context nothing can
    // be built, so the method returns false.
    val context = appContext.reactContext ?: return false
    pendingSpeech = PendingSpeech(spokenText, localeTag, speechRate, pitch, preferNetwork)

    // An engine that exists but is not ready only receives the new pending request. Either way the
    // method returns true before anything has been spoken.
    if (existingEngine == null) {
      selectedEnginePackage = preferredTtsEngine(context)
      var failedAtOnce = false
      // Speaks the queued text once the engine has finished initialising.
      val initListener = TextToSpeech.OnInitListener { status ->
        synchronized(this@ZallaLixPoseModule) {
          textToSpeechReady = status == TextToSpeech.SUCCESS
          if (textToSpeechReady) {
            val initializedEngine = textToSpeech
            val queuedSpeech = pendingSpeech
            pendingSpeech = null
            if (initializedEngine != null && queuedSpeech != null) {
              applyCoachVoiceProfile(
                initializedEngine,
                queuedSpeech.localeTag,
                queuedSpeech.speechRate,
                queuedSpeech.pitch,
                queuedSpeech.preferNetwork
              )
              initializedEngine.speak(
                queuedSpeech.text,
                TextToSpeech.QUEUE_FLUSH,
                null,
                "ascendra-${System.currentTimeMillis()}"
              )
            }
          } else {
            // A failed engine is dropped, so the next speak call builds a fresh one. One that
            // fails inside its constructor is not stored yet, and is dropped below.
            failedAtOnce = true
            textToSpeech?.shutdown()
            textToSpeech = null
          }
        }
      }
      // When the preferred package was found, the engine is bound to it; otherwise the default
      // engine is used.
      val engine = selectedEnginePackage?.let {
        TextToSpeech(context.applicationContext, initListener, it)
      } ?: TextToSpeech(context.applicationContext, initListener)
      if (failedAtOnce) engine.shutdown() else textToSpeech = engine
    }
    return true
  }

  /**
   * Clears every piece of state, so the next speak builds a new engine and looks up the preferred
   * package again.
   */
  private fun stopSpeechEngine() {
    textToSpeechReady = false
    pendingSpeech = null
    textToSpeech?.stop()
    textToSpeech?.shutdown()
    textToSpeech = null
    selectedVoiceName = null
    selectedVoiceLocale = null
    selectedVoiceRequiresNetwork = false
    selectedEnginePackage = null
  }

  override fun definition() = ModuleDefinition {
    Name("ZallaLixPose")

    Function("getModuleInfo") {
      mapOf(
        "moduleName" to "ZallaLixPose",
        "nativeViews" to listOf("ZallaLixPoseView"),
        "poseSource" to "ZallaLix native MediaPipe Pose Landmarker",
        "shipsAiModel" to true
      )
    }

    // The adapter string is wrapped in a one-element array and handed to a new
    // ModuleAvailabilityFunction, whose result is returned.
    AsyncFunction("initialize") { adapter: String -> ModuleAvailabilityFunction()(arrayOf<Any?>(adapter)) }

    AsyncFunction("dispose") {
      stopSpeechEngine()
      true
    }

    // Uses the default coach locale, rate and pitch, and prefers offline voices.
    AsyncFunction("speak") { text: String ->
      speakText(text)
    }

    // JavaScript numbers arrive as Double and are narrowed to Float before speakText clamps them.
    AsyncFunction("speakCoachVoice") { text: String, localeTag: String, speechRate: Double, pitch: Double, preferNetwork: Boolean ->
      speakText(text, localeTag, speechRate.toFloat(), pitch.toFloat(), preferNetwork)
    }

    // These values reflect the last applyCoachVoiceProfile call; before any speech they are null
    // or false.
    AsyncFunction("getSpeechProfile") {
      mapOf(
        "ready" to textToSpeechReady,
        "enginePackage" to selectedEnginePackage,
        "voiceName" to selectedVoiceName,
        "voiceLocale" to selectedVoiceLocale,
        "requiresNetwork" to selectedVoiceRequiresNetwork
      )
    }

    // Unlike dispose, this keeps the engine and the chosen voice, so the next speak runs at once
    // if the engine is ready.
    AsyncFunction("stopSpeech") {
      textToSpeech?.stop()
      pendingSpeech = null
      true
    }

    // Each prop hands the view and its nullable value to its own setter object.
    View(ZallaLixPoseView::class) {
      UseCSSProps()

      Events(
        "onPoseResult",
        "onPoseDiagnostics",
        "onPoseError",
        "onSilhouetteStatusChange"
      )

      Prop("cameraFacing") { view: ZallaLixPoseView, value: String? ->
        CameraFacingSetter(view, value)
      }

      Prop("targetFps") { view: ZallaLixPoseView, value: Int? ->
        TargetFpsSetter(view, value)
      }

      Prop("minConfidence") { view: ZallaLixPoseView, value: Double? ->
        MinConfidenceSetter(view, value)
      }

      Prop("modelMode") { view: ZallaLixPoseView, value: String? ->
        ModelModeSetter(view, value)
      }

      Prop("isActive") { view: ZallaLixPoseView, value: Boolean? ->
        ActiveSetter(view, value)
      }

      Prop("analysisOnlyFallbackEnabled") { view: ZallaLixPoseView, value: Boolean? ->
        AnalysisOnlyFallbackSetter(view, value)
      }

      Prop("silhouetteEnabled") { view: ZallaLixPoseView, value: Boolean? ->
        SilhouetteEnabledSetter(view, value)
      }

      Prop("showSilhouette") { view: ZallaLixPoseView, value: Boolean? ->
        SilhouetteVisibilitySetter(view, value)
      }

      Prop("silhouetteThreshold") { view: ZallaLixPoseView, value: Double? ->
        SilhouetteThresholdSetter(view, value)
      }

      Prop("silhouetteColor") { view: ZallaLixPoseView, value: String? ->
        SilhouetteColorSetter(view, value)
      }

      Prop("silhouetteGlowEnabled") { view: ZallaLixPoseView, value: Boolean? ->
        SilhouetteGlowSetter(view, value)
      }

      Prop("showFramingGuide") { view: ZallaLixPoseView, value: Boolean? ->
        FramingGuideSetter(view, value)
      }

      Prop("debugSegmentation") { view: ZallaLixPoseView, value: Boolean? ->
        DebugSegmentationSetter(view, value)
      }

      Prop("resetToken") { view: ZallaLixPoseView, value: Int? ->
        ResetTokenSetter(view, value)
      }
    }
  }

  /**
   * A speak request captured after clamping, which the init listener replays once the engine is
   * ready.
   */
  private data class PendingSpeech(
    val text: String,
    val localeTag: String,
    val speechRate: Float,
    val pitch: Float,
    val preferNetwork: Boolean
  )

  companion object {
    private const val TAG = "AscendraCoachVoice"
    private const val GOOGLE_TTS_PACKAGE = "com.google.android.tts"
    /**
     * Defaults for the plain speak call. The rate and pitch lie inside the ranges speakText clamps
     * to.
     */
    private const val NATURAL_COACH_LOCALE = "en-SG"
    private const val NATURAL_COACH_SPEECH_RATE = 0.92f
    private const val NATURAL_COACH_PITCH = 1.04f
    /**
     * These hints are matched as substrings of the lowercased voice name and features in
     * scoreCoachVoice.
     */
    private val FEMALE_VOICE_HINTS = listOf(
      "female",
      "woman",
      "aria",
      "ava",
      "emma",
      "jenny",
      "joanna",
      "karen",
      "kendra",
      "kimberly",
      "olivia",
      "salli",
      "samantha",
      "sara",
      "susan",
      "tessa",
      "victoria",
      "zira"
    )
    private val MALE_VOICE_HINTS = listOf("male", "man", "david", "guy", "james", "matthew")
  }
}
