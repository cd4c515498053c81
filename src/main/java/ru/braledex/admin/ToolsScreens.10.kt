package ru.braledex.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.braledex.admin.ui.pgText

@Composable
fun QuickTool(onBack: () -> Unit) {
    // The ellipsis stays until the fetch succeeds or fails.
    var text by remember { mutableStateOf("…") }
    // Keyed on Unit, so the fetch runs once when this screen enters composition, not on
    // recomposition.
    LaunchedEffect(Unit) {
        runCatching {
            val j = withContext(Dispatchers.IO) { fetchQuickTool() }
            val head = j.optJSONObject("voice")
            val names = j.optJSONArray("offline_names")
            val hot = j.optJSONArray("hot")
            text = buildString {
                // If "voice" is missing, the null text is appended as the literal word "null".
                append(head?.optString("text")); append("\n\n")
                append("offline: ")
                if (names != null) for (i in 0 until names.length()) append(names.getString(i)).append(" ")
                append("\n\nhot:\n")
                // A missing "users" prints as "null". A non-object entry makes getJSONObject
                // throw, and the whole snapshot is replaced by the error message.
                if (hot != null) for (i in 0 until hot.length()) { val h = hot.getJSONObject(i); append(h.optString("name") + " users=" + h.opt("users") + "\n") }
            }
        }.onFailure { text = it.message ?: "err" }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        BackTitle("Quick snapshot", onBack)
        Text(text, color = pgText, fontSize = 14.sp)
    }
}
