/*
 * Suspends while OpsApi.latencyWorst returns the worst-latency report as JSON.
 */
package ru.braledex.admin

import org.json.JSONObject

import ru.braledex.admin.data.OpsApi

internal suspend fun worstPingRequest(): JSONObject {
  return OpsApi.latencyWorst()
}
