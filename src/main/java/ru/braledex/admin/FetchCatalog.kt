/*
 * Fetches the catalog from the ops server as one JSON object.
 */
package ru.braledex.admin

import org.json.JSONObject
import ru.braledex.admin.data.OpsApi

internal suspend fun fetchCatalog(): JSONObject = OpsApi.catalog()
