package ru.braledex.admin

import org.json.JSONArray
import ru.braledex.admin.data.OpsApi

/** Загружает содержимое сейфа. */
internal fun statusScreenVaultLoad(): JSONArray = OpsApi.vault()
