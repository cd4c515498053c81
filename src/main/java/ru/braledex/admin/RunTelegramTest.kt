/*
 * Runs the Telegram test call on the IO dispatcher and reports success, or the exception's message
 * (possibly null), in msg.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.braledex.admin.data.OpsApi

internal suspend fun runTelegramTest(msg: MutableState<String?>) {
    try {
        withContext(Dispatchers.IO) { OpsApi.telegramTest() }
        msg.value = "Telegram test OK"
    } catch (e: Exception) { msg.value = e.message }
}
