package ru.braledex.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

// Runs the latency probe on the IO dispatcher, then writes the summary and result lines into the
// given states; an exception's message goes to the error state, and loading is always cleared.
private fun runLatencyTool(
    scope: CoroutineScope,
    loading: MutableState<Boolean>, error: MutableState<String?>,
    summary: MutableState<String?>, lines: MutableState<List<String>>,
) {
    loading.value = true
    error.value = null
    scope.launch {
        try {
            val r = withContext(Dispatchers.IO) { measureLatency() }
            // optInt reads missing counts as 0.
            summary.value = "ok ${r.optInt("ok")} / fail ${r.optInt("fail")} · panel ${r.optInt("panel_online")}/${r.optInt("panel_total")}"
            val arr = r.optJSONArray("items")
            // A missing "items" array replaces the previous lines with an empty list.
            lines.value = if (arr == null) emptyList() else buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // Kotlin's `?:` only applies when "best_ms" is absent, because opt returns
                    // null then. A JSON null stays JSONObject.NULL and prints as "null".
                    val ms = o.opt("best_ms") ?: "timeout"
                    val dot = if (o.optBoolean("ok")) "●" else "○"
                    add("$dot ${o.optString("name")} ${o.optString("country")} ${o.optString("host")} · $ms ms")
                }
            }
        } catch (e: Exception) {
            error.value = e.message
        } finally {
            loading.value = false
        }
    }
}
