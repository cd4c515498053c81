/*
 * Sets nodeName to the server's first suggested free name for the trimmed country, fetching on the
 * IO dispatcher.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.braledex.admin.data.OpsApi

internal suspend fun loadNodeSuggestion(country: MutableState<String>, nodeName: MutableState<String>) {
    runCatching {
        val result = withContext(Dispatchers.IO) { fetchNodeSuggestions(country) }
        // A missing or empty suggestions array, or any error, leaves nodeName unchanged; for
        // example, ["a","b"] sets it to "a".
        result.optJSONArray("suggestions")?.takeIf { it.length() > 0 }?.getString(0)?.let { nodeName.value = it }
    }
}

/** Free node names for the country, from the server. */
internal fun fetchNodeSuggestions(country: MutableState<String>) =
    OpsApi.suggestNames(country.value.trim())
