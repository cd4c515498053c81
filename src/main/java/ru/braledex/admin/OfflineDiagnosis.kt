/*
 * Asks the server to diagnose every offline node, reports the returned counts in cloneMsg and
 * turns on the offline-only filter; any failure puts its message into error instead.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.braledex.admin.data.OpsApi

/** Диагностика всех недоступных нод. */
class OfflineDiagnosis(
    private val cloneMsg: MutableState<String?>,
    private val onlyOffline: MutableState<Boolean>,
    private val error: MutableState<String?>,
) {
    suspend fun run() {
        runCatching {
            val r = withContext(Dispatchers.IO) { OpsApi.offlineDiagnoseAll() }
            // Counts missing from the reply show as 0 because optInt is used.
            cloneMsg.value = "offline ${r.optInt("offline_total")} · queue ${r.optInt("queued")} · skip ${r.optInt("skipped")}"
            onlyOffline.value = true
        }.onFailure { error.value = it.message }
    }
}
