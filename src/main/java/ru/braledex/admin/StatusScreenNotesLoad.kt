package ru.braledex.admin

import org.json.JSONObject
import ru.braledex.admin.data.OpsApi

/** Загружает заметки. */
internal fun statusScreenNotesLoad(): JSONObject = OpsApi.notes()
