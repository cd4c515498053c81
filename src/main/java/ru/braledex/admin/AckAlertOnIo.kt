/*
 * Acknowledges an alert through OpsApi using the object's integer "id" field.
 */
package ru.braledex.admin

import org.json.JSONObject
import ru.braledex.admin.data.OpsApi

internal fun ackAlertOnIo(a: JSONObject) {
    OpsApi.ackAlert(a.getInt("id"))
}
