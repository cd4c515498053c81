package ru.braledex.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.braledex.admin.data.OpsApi

/** Загрузка статуса голоса; краткий текст пишется в error, ошибки глотаются. */
class VoiceStatusLoader(private val error: MutableState<String?>) {
    /**
     * The result of runCatching is returned, so a failure is swallowed and error keeps its old
     * value.
     */
    suspend fun run() = runCatching {
        val s = withContext(Dispatchers.IO) { OpsApi.voiceStatus() }
        // A missing "short" key gives an empty string here, not null.
        error.value = s.optString("short")
    }
}
