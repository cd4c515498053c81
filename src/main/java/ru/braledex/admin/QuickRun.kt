/*
 * Passes through OpsApi.quick() JSON on the caller's dispatcher, catching no errors.
 */
package ru.braledex.admin

import org.json.JSONObject
import ru.braledex.admin.data.OpsApi

suspend fun quickRun(): JSONObject = OpsApi.quick()
