/*
 * Fetches job history from the ops server as a JSON array.
 */
package ru.braledex.admin

import org.json.JSONArray
import ru.braledex.admin.data.OpsApi

internal suspend fun fetchHistory(): JSONArray = OpsApi.history()
