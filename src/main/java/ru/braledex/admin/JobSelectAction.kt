/*
 * Click handler that launches selectJob in the given scope, so the caller does not wait for the
 * detail fetch.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class JobSelectAction(
    private val scope: CoroutineScope,
    private val j: JSONObject,
    private val selected: MutableState<JSONObject?>,
) : () -> Unit {
    override fun invoke() = launchSelect()

    fun launchSelect() {
        // runCatching drops any failure, which leaves the previous selection in place.
        scope.launch { runCatching { selectJob(j, selected) } }
    }
}
