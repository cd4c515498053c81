/*
 * Toggles a node's favourite flag by resending its current note to the server, then replaces the
 * shared notes with the server's reply; errors are caught by runCatching and dropped.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.braledex.admin.data.OpsApi

/** Переключение избранного с сохранением текущей заметки ноды. */
class NoteSaveAction(
    private val scope: CoroutineScope,
    private val name: String,
    private val fav: Boolean,
    private val notes: MutableState<JSONObject>,
) : () -> Unit { override fun invoke() { scope.launch { runCatching {
    val saved = withContext(Dispatchers.IO) {
        val curNote = notes.value.optJSONObject(name)?.optString("note").orEmpty()
        // Sends the inverse of fav, so a node with fav set to true is unmarked.
        OpsApi.saveNote(name, curNote, !fav)
    }
    notes.value = saved
} } } }
