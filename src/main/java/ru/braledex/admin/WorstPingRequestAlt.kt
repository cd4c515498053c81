/*
 * Calls the same OpsApi.latencyWorst endpoint as worstPingRequest and returns its JSON.
 */
package ru.braledex.admin

import org.json.JSONObject

import ru.braledex.admin.data.OpsApi

internal suspend fun worstPingRequestAlt(): JSONObject {
  return OpsApi.latencyWorst()
}
