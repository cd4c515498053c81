/*
 * Saves the idle text as int "idle_min", falling back to 15 when it is empty or not a number, then
 * sets a confirmation message.
 */
package ru.braledex.admin

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class IdleSaveAction(
    private val prefs: SharedPreferences,
    private val idle: MutableState<String>,
    private val msg: MutableState<String?>,
) : Function0<Unit> {
    override operator fun invoke() {
        prefs.edit().putInt("idle_min", idle.value.toIntOrNull() ?: 15).apply()
        msg.value = "Idle сохранён"
    }
}
