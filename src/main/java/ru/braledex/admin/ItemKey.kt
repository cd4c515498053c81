/*
 * Builds an item's key from its uuid, using its name when uuid is absent.
 */
package ru.braledex.admin

import org.json.JSONObject

object ItemKey : (JSONObject) -> String { override fun invoke(j: JSONObject): String = j.optString("uuid", j.optString("name")) }
