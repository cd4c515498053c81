/*
 * Writes each received string, unchanged and untrimmed, into the held bot password state.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState

internal class BotPassChange(
    private val botPass: MutableState<String>,
) : Function1<String, Unit> {
    override operator fun invoke(v: String) {
        botPass.value = v
    }
}
