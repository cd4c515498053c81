/*
 * Queues a clone of a source node onto a new IP. A preview is reused or fetched on the IO
 * dispatcher, and its suggested profile and country code feed the install call. The queued job id
 * or the error text lands in msg, and busy is set false on every exit.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.braledex.admin.data.OpsApi

suspend fun cloneToolRun(
  preview: MutableState<JSONObject?>,
  source: MutableState<String>,
  newIp: MutableState<String>,
  newName: MutableState<String>,
  password: MutableState<String>,
  msg: MutableState<String?>,
  busy: MutableState<Boolean>,
) {
  try {
    // An already loaded preview is reused; otherwise it is requested first.
    val p = preview.value ?: withContext(Dispatchers.IO) {
      OpsApi.clonePreview(source.value.trim(), newIp.value.trim(), newName.value.trim())
    }
    val sug = p.getJSONObject("suggested")
    // A blank new name falls back to the suggested node_name, while a non-blank one is sent
    // untrimmed.
    val alias = newName.value.ifBlank { sug.optString("node_name") }
    val res = withContext(Dispatchers.IO) {
      OpsApi.cloneInstall(
        source.value.trim(),
        alias,
        newIp.value.trim(),
        password.value,
        sug.optString("profile"),
        sug.optString("country_code"),
      )
    }
    val jobId = res.optString("job_id")
    val src = res.optJSONObject("cloned_from")?.optString("name")
    msg.value = "В очереди job $jobId · клон с $src"
  } catch (e: Exception) {
    msg.value = e.message
  } finally {
    busy.value = false
  }
}
