/*
 * Suspends while OpsApi.traffic returns the traffic data as one JSON object.
 */
package ru.braledex.admin

import org.json.JSONObject

import ru.braledex.admin.data.OpsApi

internal suspend fun trafficToolRequest(): JSONObject {
  return OpsApi.traffic()
}
