/*
 * Runs the diagnosis of all offline nodes on the IO dispatcher and writes a summary or the error
 * into msg, always clearing busy afterwards.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.braledex.admin.data.OpsApi

suspend fun offlineDiagnoseRun(
  msg: MutableState<String>,
  busy: MutableState<Boolean>,
) {
  try {
    val r = withContext(Dispatchers.IO) { OpsApi.offlineDiagnoseAll() }
    // Missing counts print as 0 through optInt, and a missing jobs array prints as null.
    msg.value =
      "offline ${r.optInt("offline_total")} · queued ${r.optInt("queued")} · skipped ${r.optInt("skipped")}\n" +
        "${r.optString("hint")}\n${r.optJSONArray("jobs")}"
  } catch (e: Exception) {
    msg.value = e.message ?: "err"
  } finally {
    busy.value = false
  }
}
