/*
 * Returns OpsApi's infraHosts response as a single JSON object.
 */
package ru.braledex.admin

import org.json.JSONObject
import ru.braledex.admin.data.OpsApi

internal fun fetchInfraHosts(): JSONObject = OpsApi.infraHosts()
