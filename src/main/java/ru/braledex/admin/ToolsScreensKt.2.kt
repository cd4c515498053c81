package ru.braledex.admin

import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Helpers for the voice tool: reading and writing its text, short text and
// text-to-speech state, and loading the voice tool's content in a coroutine.
private fun voiceToolText(textState: androidx.compose.runtime.MutableState<String>): String {
    return textState.value
}

private fun setVoiceToolText(
    textState: androidx.compose.runtime.MutableState<String>,
    v: String
) {
    textState.value = v
}

private fun voiceToolShort(shortState: androidx.compose.runtime.MutableState<String>): String {
    return shortState.value
}

private fun setVoiceToolShort(
    shortState: androidx.compose.runtime.MutableState<String>,
    v: String
) {
    shortState.value = v
}

private fun voiceToolTts(ttsState: androidx.compose.runtime.MutableState<android.speech.tts.TextToSpeech?>): android.speech.tts.TextToSpeech? {
    return ttsState.value
}

private fun setVoiceToolTts(
    ttsState: androidx.compose.runtime.MutableState<android.speech.tts.TextToSpeech?>,
    v: android.speech.tts.TextToSpeech?
) {
    ttsState.value = v
}

// Loads the JSON on the IO dispatcher and fills the text and short text;
// on failure the text shows the error message.
private fun voiceToolLoad(
    scope: kotlinx.coroutines.CoroutineScope,
    textState: androidx.compose.runtime.MutableState<String>,
    shortState: androidx.compose.runtime.MutableState<String>
) {
    // Each call launches a separate coroutine, so overlapping loads all write their results and
    // the last to finish wins.
    scope.launch {
        val result = runCatching {
            val json =
                withContext(kotlinx.coroutines.Dispatchers.IO) {
                    // Only the fetch moves to the IO dispatcher. The state writes below run back
                    // on the scope's own dispatcher once withContext returns.
                    fetchVoiceToolJson()
                }
            setVoiceToolText(textState, json.optString("text"))
            setVoiceToolShort(shortState, json.optString("short"))
        }
        // On failure the short text keeps its previous value. An exception without a message shows
        // "error" instead.
        if (result.isFailure) setVoiceToolText(textState, result.exceptionOrNull()?.message ?: "error")
    }
}
