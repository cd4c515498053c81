/*
 * Clears the selected diagnostic IP by setting the shared state to null when invoked.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState

/** Сбрасывает выбранный IP диагностики. */
internal class StatusScreenClearIp(
    private val diagIp: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        diagIp.value = null
    }
}
