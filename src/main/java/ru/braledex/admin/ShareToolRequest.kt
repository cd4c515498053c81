/*
 * Suspends while OpsApi.opsShare returns the share tool's JSON object.
 */
package ru.braledex.admin

import org.json.JSONObject

import ru.braledex.admin.data.OpsApi

internal suspend fun shareToolRequest(): JSONObject {
  return OpsApi.opsShare()
}
