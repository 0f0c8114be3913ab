/*
 * Accepts a voice when its locale language matches the desired locale's, ignoring case, so region
 * and variant differences still match.
 */
package com.zallalix.pose

import android.speech.tts.Voice
import java.util.Locale

internal class VoiceLanguageFilter(
  private val desiredLocale: Locale
) : (Voice) -> Boolean {
  override fun invoke(voice: Voice): Boolean = voice.locale.language.equals(desiredLocale.language, ignoreCase = true)
}
