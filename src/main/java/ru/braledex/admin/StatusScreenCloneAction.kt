/*
 * Clones a node as a click callback: a server preview supplies the suggested name, profile and
 * country, which are passed to the install call, and both calls run on the IO dispatcher. A
 * returned job id goes to pollJob, whose callback writes progress, stage and log into the shared
 * states.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.braledex.admin.data.OpsApi

/** Клонирование узла: предпросмотр, установка и ожидание задачи. */
internal class StatusScreenCloneAction(
    private val scope: CoroutineScope,
    private val diagBusy: MutableState<Boolean>,
    private val progress: MutableFloatState,
    private val stage: MutableState<String>,
    private val cloneMsg: MutableState<String?>,
    private val diagName: MutableState<String>,
    private val cloneNewIp: MutableState<String>,
    private val diagPass: MutableState<String>,
    private val diagLog: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        diagBusy.value = true; progress.floatValue = 0.05f; stage.value = "Клон"; cloneMsg.value = null
        scope.launch {
            try {
                val pre = withContext(Dispatchers.IO) { OpsApi.clonePreview(diagName.value, cloneNewIp.value.trim()) }
                // getJSONObject throws if the preview has no suggested object, and the catch below
                // then shows that error.
                val sug = pre.getJSONObject("suggested")
                val res = withContext(Dispatchers.IO) {
                    // The country argument prefers country_code and falls back to country when
                    // that key is absent.
                    OpsApi.cloneInstall(diagName.value, sug.optString("node_name"), cloneNewIp.value.trim(),
                        diagPass.value, sug.optString("profile"), sug.optString("country_code", sug.optString("country")))
                }
                cloneMsg.value = "Клон → ${sug.optString("node_name")} · ${sug.optString("profile")}"
                // Accepts either key, so {"id":"7"} yields job 7.
                val job = res.optString("job_id").ifBlank { res.optString("id") }
                if (job.isNotBlank()) {
                    pollJob(job) { _: JSONObject, p: Float, s: String, log: String ->
                        progress.floatValue = p; stage.value = s; diagLog.value = log
                    }
                } else {
                    // Without a job id, the raw response is shown as the log instead of polling.
                    diagLog.value = res.toString()
                }
            } catch (e: Exception) {
                // A null exception message still leaves err in the log, and finally clears busy on
                // both success and failure.
                cloneMsg.value = e.message; diagLog.value = e.message ?: "err"
            } finally { diagBusy.value = false }
        }
    }
}
