/*
 * Suspends while OpsApi.voiceStatus returns the voice status as a JSON object.
 */
package ru.braledex.admin

import org.json.JSONObject

import ru.braledex.admin.data.OpsApi

internal suspend fun voiceStatusRequest(): JSONObject {
  return OpsApi.voiceStatus()
}
