package ru.braledex.admin

import org.json.JSONObject
import ru.braledex.admin.data.OpsApi

/** Загружает краткую сводку. */
internal fun statusScreenQuickLoad(): JSONObject = OpsApi.quick()
