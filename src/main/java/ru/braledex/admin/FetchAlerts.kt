/*
 * Fetches the current alert list from OpsApi as a raw JSON array.
 */
package ru.braledex.admin

import org.json.JSONArray
import ru.braledex.admin.data.OpsApi

internal fun fetchAlerts(): JSONArray = OpsApi.alerts()
