/*
 * Writes each string it receives, unchanged, into the panel host state it holds.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState

internal class PanelHostChange(
    private val panelHost: MutableState<String>,
) : Function1<String, Unit> {
    override operator fun invoke(v: String) {
        panelHost.value = v
    }
}
