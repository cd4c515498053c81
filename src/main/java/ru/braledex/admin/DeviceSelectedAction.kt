package ru.braledex.admin

import androidx.compose.runtime.MutableState
import org.json.JSONObject

/** Выбор ноды из списка: заполняет поля диагностики. */
class DeviceSelectedAction(
    private val n: JSONObject,
    private val name: String,
    private val diagIp: MutableState<String?>,
    private val diagName: MutableState<String>,
    private val diagPass: MutableState<String>,
    private val cloneNewIp: MutableState<String>,
    private val diagLog: MutableState<String>,
    private val cloneMsg: MutableState<String?>,
    private val notes: MutableState<JSONObject>,
    private val diagNote: MutableState<String>,
) : () -> Unit { override fun invoke() {
    // The password is cleared on every selection so the previous node's one is not reused.
    diagIp.value = n.optString("address"); diagName.value = name; diagPass.value = ""
    cloneNewIp.value = ""
    // The log and clone message belong to the previously selected node.
    diagLog.value = ""; cloneMsg.value = null
    // Notes are keyed by node name; no entry gives an empty note.
    diagNote.value = notes.value.optJSONObject(name)?.optString("note").orEmpty()
} }
