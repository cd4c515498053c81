package ru.braledex.admin

import org.json.JSONArray
import ru.braledex.admin.data.OpsApi

/**
 * Any exception from OpsApi.jobs() reaches the caller unchanged.
 */
private fun fetchJobs(): JSONArray = OpsApi.jobs()
