/*
 * Wraps an alert acknowledgement as a no-argument callback: each invocation launches a coroutine
 * in the held scope that runs refreshAlerts for the stored alert and state.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class AlertRefreshAction(
    private val scope: CoroutineScope,
    private val a: JSONObject,
    private val alertsState: MutableState<List<JSONObject>>,
) : () -> Unit {
    override fun invoke() {
        launchRefresh()
    }
    fun launchRefresh() {
        scope.launch { refreshAlerts(a, alertsState) }
    }
}
