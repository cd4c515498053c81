package ru.braledex.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.braledex.admin.data.OpsApi

private suspend fun batchPreview(
    csv: MutableState<String>,
    preview: MutableState<String?>,
    msg: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        val r = withContext(Dispatchers.IO) { OpsApi.batchParse(csv.value) }
        val count = r.optInt("count")
        // A missing "items" array yields null, and Kotlin's nullable toString turns that into the
        // text "null" rather than throwing.
        val items = r.optJSONArray("items").toString()
        preview.value = "строк: $count\n${items.take(1500)}"
        msg.value = null
    } catch (e: Exception) {
        msg.value = e.message
        preview.value = null
    } finally {
        // Runs on success and failure alike, so busy is always cleared.
        busy.value = false
    }
}

private suspend fun batchInstall(csv: MutableState<String>, msg: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        val r = withContext(Dispatchers.IO) { OpsApi.batchInstall(csv.value) }
        msg.value = "Batch ${r.optString("batch_id")}: ${r.optInt("count")} jobs в очередь. Смотри Jobs."
    } catch (e: Exception) {
        msg.value = e.message
    } finally {
        busy.value = false
    }
}

private suspend fun clonePreviewAndFill(
    source: MutableState<String>,
    newIp: MutableState<String>,
    newName: MutableState<String>,
    preview: MutableState<JSONObject?>,
    msg: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // If the call throws, the assignment is skipped and preview keeps its earlier value.
        preview.value = withContext(Dispatchers.IO) {
            OpsApi.clonePreview(source.value.trim(), newIp.value.trim(), newName.value.trim())
        }
        val p = preview.value!!
        val sug = p.getJSONObject("suggested")
        // Only a blank name is filled from the suggestion, so a name the user typed is kept.
        if (newName.value.isBlank()) newName.value = sug.optString("node_name")
    } catch (e: Exception) {
        msg.value = e.message
    } finally {
        busy.value = false
    }
}
