/*
 * Acknowledges the alert, then reloads the alert list, each on the IO dispatcher, and converts it
 * into alertsState. The fetch starts only after the acknowledgement returns. A failure in either
 * step throws before the state changes.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

internal suspend fun refreshAlerts(a: JSONObject, alertsState: MutableState<List<JSONObject>>) {
    withContext(Dispatchers.IO) { ackAlertOnIo(a) }
    val arr = withContext(Dispatchers.IO) { fetchAlertsForRefresh() }
    alertsState.value = arr.objects()
}
