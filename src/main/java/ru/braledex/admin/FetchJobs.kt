package ru.braledex.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.braledex.admin.data.OpsApi

/**
 * Any exception from OpsApi.jobs() reaches the caller unchanged.
 */
private fun fetchJobs(): JSONArray = OpsApi.jobs()

/** Reloads the job list in scope; a failed load keeps the previous list. */
internal fun loadJobs(scope: CoroutineScope, jobs: MutableState<List<JSONObject>>) {
    scope.launch {
        runCatching {
            jobs.value = withContext(Dispatchers.IO) { fetchJobs() }.objects()
        }
    }
}
