/*
 * Fetches the preset list from the ops server as a JSON array.
 */
package ru.braledex.admin

import org.json.JSONArray
import ru.braledex.admin.data.OpsApi

internal suspend fun fetchPresets(): JSONArray = OpsApi.presets()
