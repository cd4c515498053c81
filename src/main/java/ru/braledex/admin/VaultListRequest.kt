/*
 * Suspends while OpsApi.vault returns the stored vault entries as a JSON array.
 */
package ru.braledex.admin

import org.json.JSONArray

import ru.braledex.admin.data.OpsApi

internal suspend fun vaultListRequest(): JSONArray {
  return OpsApi.vault()
}
