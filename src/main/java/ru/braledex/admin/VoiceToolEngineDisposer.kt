/*
 * Shuts down the held TextToSpeech engine when its Compose effect is disposed. A null engine is
 * skipped.
 */
package ru.braledex.admin

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult

import kotlin.jvm.internal.Ref

class VoiceToolEngineDisposer(private val engine: Ref.ObjectRef<TextToSpeech?>) : DisposableEffectResult {
  override fun dispose() {
    engine.element?.shutdown()
  }
}
