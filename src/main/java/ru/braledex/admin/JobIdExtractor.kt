/*
 * Function object that reads a job's "id"; with optString, a missing key does not throw.
 */
package ru.braledex.admin

import org.json.JSONObject

internal object JobIdExtractor : (JSONObject) -> String {
    override fun invoke(it: JSONObject): String = it.optString("id")
}
