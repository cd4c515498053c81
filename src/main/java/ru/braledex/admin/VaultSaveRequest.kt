/*
 * Sends the form's vault entry to OpsApi.saveVault. Label and host are trimmed, while password and
 * note are sent exactly as typed.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState

import org.json.JSONArray

import ru.braledex.admin.data.OpsApi

internal suspend fun saveVaultRequest(
  label: MutableState<String>,
  host: MutableState<String>,
  password: MutableState<String>,
  note: MutableState<String>,
): JSONArray {
  return OpsApi.saveVault(
    label.value.trim(),
    host.value.trim(),
    password.value,
    note.value,
  )
}
