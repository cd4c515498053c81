/*
 * Fetches a job's details on the IO dispatcher and only then writes them to selected; a failed
 * fetch throws before selected changes.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun selectJob(j: JSONObject, selected: MutableState<JSONObject?>) {
    val detail = withContext(Dispatchers.IO) { fetchJobDetails(j) }
    selected.value = detail
}
