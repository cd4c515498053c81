package ru.braledex.admin

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadNodeSuggestion(country: androidx.compose.runtime.MutableState<String>, nodeName: androidx.compose.runtime.MutableState<String>) {
    // Failures are swallowed; nodeName changes only when a first suggestion exists.
    runCatching {
        val result = withContext(Dispatchers.IO) { fetchNodeSuggestions(country) }
        result.optJSONArray("suggestions")?.takeIf { it.length() > 0 }?.getString(0)?.let { nodeName.value = it }
    }
}

/** Free node names for the country, from the server. */
internal fun fetchNodeSuggestions(country: androidx.compose.runtime.MutableState<String>) =
    ru.braledex.admin.data.OpsApi.suggestNames(country.value.trim())
