/*
 * Turns pollJob's progress reports into Compose state by acting as a four-argument function.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import org.json.JSONObject

internal class InstallScreenProgressCallback(
    private val progress: MutableFloatState,
    private val stage: MutableState<String>,
    private val log: MutableState<String>,
) : (JSONObject, Float, String, String) -> Unit {
    /**
     * The JSON object is ignored, and each call overwrites the last values, so log shows only the
     * latest tail.
     */
    override fun invoke(obj: JSONObject, pct: Float, st: String, tail: String) {
        progress.floatValue = pct
        stage.value = st
        log.value = tail
    }
}
