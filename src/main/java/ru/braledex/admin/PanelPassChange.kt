/*
 * Writes each received string, unchanged and untrimmed, into the held panel password state.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState

internal class PanelPassChange(
    private val panelPass: MutableState<String>,
) : Function1<String, Unit> {
    override operator fun invoke(v: String) {
        panelPass.value = v
    }
}
