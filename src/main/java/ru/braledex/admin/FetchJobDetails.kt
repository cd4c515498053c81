/*
 * Loads full details for a job by its "id"; getString throws when that key is missing.
 */
package ru.braledex.admin

import org.json.JSONObject
import ru.braledex.admin.data.OpsApi

internal suspend fun fetchJobDetails(j: JSONObject): JSONObject = OpsApi.job(j.getString("id"))
