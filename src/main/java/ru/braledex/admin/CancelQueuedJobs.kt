/*
 * Asks the ops server to cancel queued jobs and returns its JSON reply.
 */
package ru.braledex.admin

import org.json.JSONObject
import ru.braledex.admin.data.OpsApi

internal suspend fun cancelQueuedJobs(): JSONObject = OpsApi.cancelQueued()
