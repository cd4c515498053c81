package ru.braledex.admin

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.braledex.admin.ui.pgText

// Traffic tool screen: loads traffic figures and shows them as monospace text.
@Composable
fun TrafficTool(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("загрузка…") }
    // Keyed on Unit, the load runs once while this screen stays in composition. Any failure,
    // including a non-object array entry, replaces the whole text with its message.
    LaunchedEffect(Unit) { runCatching {
        val r = withContext(Dispatchers.IO) { AdminApi.loadTraffic() }
        val sb = StringBuilder("online ${r.optInt("online")}/${r.optInt("total_nodes")}\n\nТОП ТРАФИК\n")
        // A missing array leaves its heading with no rows. Top lists show at most 12 entries, and
        // countries are not capped.
        r.optJSONArray("top_traffic")?.let { a ->
            for (i in 0 until minOf(12, a.length())) a.getJSONObject(i).let {
                // opt keeps the raw value, so a missing usersOnline prints as "null" here, while
                // the optInt fields print 0.
                sb.append("${i + 1}. ${it.optString("name")} · ${formatBytes(it.optLong("trafficUsedBytes"))} · users ${it.opt("usersOnline")}\n")
            }
        }
        sb.append("\nТОП USERS\n")
        r.optJSONArray("top_users")?.let { a ->
            for (i in 0 until minOf(12, a.length())) a.getJSONObject(i).let {
                sb.append("${i + 1}. ${it.optString("name")} · ${it.optInt("usersOnline")} online\n")
            }
        }
        sb.append("\nПО СТРАНАМ\n")
        r.optJSONArray("by_country")?.let { a ->
            for (i in 0 until a.length()) a.getJSONObject(i).let {
                sb.append("${it.optString("country")}: ${it.optInt("online")}/${it.optInt("total")} · users ${it.optInt("users")}\n")
            }
        }
        // The text is assigned only after the full report is built, so a partial report never
        // shows.
        text = sb.toString()
    }.onFailure { text = it.message ?: "error" } }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BackTitle("Трафик / топ", onBack)
        Text(text, color = pgText, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    }
}
