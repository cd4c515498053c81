/*
 * Saves a vault entry from form state, then refreshes the shown entry list. Both network calls run
 * on Dispatchers.IO, and their outcomes reach the user through msg.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal suspend fun vaultSaveAndReload(
  label: MutableState<String>,
  host: MutableState<String>,
  password: MutableState<String>,
  note: MutableState<String>,
  msg: MutableState<String?>,
  scope: CoroutineScope,
  lines: MutableState<List<String>>,
) {
  try {
    withContext(Dispatchers.IO) { saveVaultRequest(label, host, password, note) }
    msg.value = "Сохранено"
    // Clears only the password field, and only after a successful save. On failure, every field
    // keeps its text.
    password.value = ""
    // Launches the reload in scope and returns at once, so this function does not wait for the new
    // list.
    reloadVault(scope, lines, msg)
  } catch (e: Exception) {
    msg.value = e.message
  }
}

/**
 * Loads the stored vault entries as "label: host  note" lines. A failure keeps the previous list
 * and shows the error.
 */
internal fun reloadVault(scope: CoroutineScope, lines: MutableState<List<String>>, msg: MutableState<String?>) {
  scope.launch {
    try {
      val arr = withContext(Dispatchers.IO) { vaultListRequest() }
      lines.value = arr.objects().map { "${it.optString("label")}: ${it.optString("host")}  ${it.optString("note")}" }
    } catch (e: Exception) {
      msg.value = "Ошибка: ${e.message}"
    }
  }
}
