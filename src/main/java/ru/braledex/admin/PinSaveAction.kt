package ru.braledex.admin

import android.content.SharedPreferences
import androidx.compose.runtime.MutableState

internal class PinSaveAction(
    private val prefs: SharedPreferences,
    private val pin: MutableState<String>,
    private val msg: MutableState<String?>,
) : Function0<Unit> {
    override operator fun invoke() {
        // A blank PIN turns the lock off, otherwise only its hash is stored
        if (pin.value.isBlank()) prefs.edit().remove("pin_hash").apply()
        else prefs.edit().putString("pin_hash", sha256(pin.value)).apply()
        // Must be computed before the field is cleared below, or it would always report the PIN as
        // turned off.
        msg.value = if (pin.value.isBlank()) "PIN выключен" else "PIN сохранён"
        pin.value = ""
    }
}
