/*
 * Passes through OpsApi.latencyNodes() JSON on the caller's dispatcher, catching no errors.
 */
package ru.braledex.admin

import org.json.JSONObject
import ru.braledex.admin.data.OpsApi

suspend fun latencyNodesRun(): JSONObject = OpsApi.latencyNodes()
