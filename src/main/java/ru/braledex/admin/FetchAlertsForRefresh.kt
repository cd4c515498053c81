/*
 * Fetches the alert list from OpsApi; refreshAlerts calls it after acknowledging.
 */
package ru.braledex.admin

import org.json.JSONArray
import ru.braledex.admin.data.OpsApi

internal fun fetchAlertsForRefresh(): JSONArray = OpsApi.alerts()
