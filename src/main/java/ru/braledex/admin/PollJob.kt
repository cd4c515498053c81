package ru.braledex.admin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.braledex.admin.data.OpsApi

/**
 * Polls OpsApi.job every second until the job leaves "queued" and "running", handing each answer
 * on with its percent as 0–1, its stage and the tail of its log. An error from the server throws.
 */
internal suspend fun pollJob(id: String, onUpdate: (JSONObject, Float, String, String) -> Unit) {
    while (true) {
        val job = withContext(Dispatchers.IO) { OpsApi.job(id) }
        val prog = job.optJSONObject("progress")
        onUpdate(job, (prog?.optInt("percent") ?: 0) / 100f, prog?.optString("stage").orEmpty(), job.optString("log").takeLast(4000))
        if (job.optString("status") !in setOf("queued", "running")) return
        withContext(Dispatchers.IO) { delay(1000) }
    }
}
