package ru.braledex.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

// Cancel failures are ignored; the job list is reloaded either way.
internal suspend fun reloadJobsAfterCancel(scope: CoroutineScope, jobs: MutableState<List<JSONObject>>) {
    runCatching { withContext(Dispatchers.IO) { cancelQueuedJobs() } }
    // Runs only after the cancel finishes or fails, so the list reflects it.
    loadJobs(scope, jobs)
}
