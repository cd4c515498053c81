package ru.braledex.admin

import org.json.JSONObject
import ru.braledex.admin.data.OpsApi

/** Загружает краткую сводку. */
private fun statusScreenQuickLoad(): JSONObject = OpsApi.quick()
