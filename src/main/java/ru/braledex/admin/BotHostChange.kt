/*
 * Writes each string it receives, unchanged, into the bot host state it holds.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState

internal class BotHostChange(
    private val botHost: MutableState<String>,
) : Function1<String, Unit> {
    override operator fun invoke(v: String) {
        botHost.value = v
    }
}
