/*
 * Suspends until OpsApi's dashboard call returns, then passes that JSON object through unchanged.
 */
package ru.braledex.admin

import org.json.JSONObject
import ru.braledex.admin.data.OpsApi

internal suspend fun fetchDashboard(): JSONObject = OpsApi.dashboard()
