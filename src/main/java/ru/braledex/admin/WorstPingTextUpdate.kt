/*
 * Shows a placeholder, fetches the worst-latency report on Dispatchers.IO, then replaces the text
 * with the result or the error.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun worstPingTextUpdate(text: MutableState<String>) {
  text.value = "…"
  try {
    val r = withContext(Dispatchers.IO) { worstPingRequestAlt() }
    // Caps the shown JSON at 4000 characters.
    text.value = r.toString().take(4000)
  } catch (e: Throwable) {
    text.value = e.message ?: "err"
  }
}
