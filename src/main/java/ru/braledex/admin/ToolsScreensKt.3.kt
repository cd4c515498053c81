package ru.braledex.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.TextButton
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
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.braledex.admin.ui.pgText

// Worst-ping tool screen: probes hosts in the background and shows the worst
// and best results as text under a back title.
@Composable fun WorstPingTool(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var probeText by remember { mutableStateOf("probe…") }
    // Keyed on Unit, so the probe runs once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) {
        // Any failure in the probe or JSON reading replaces the text with the exception message,
        // or "err" if it has none.
        probeText = runCatching {
            // Runs the probe on the IO pool, off the main thread.
            val r = withContext(Dispatchers.IO) { worstPingProbe() }
            buildString {
                append("probed ${r.optInt("probed")}\n\nХУДШИЕ\n")
                // A missing "ms" prints as "timeout"; a missing "worst" or "best" array leaves its
                // section empty.
                val w = r.optJSONArray("worst"); if (w != null) for (i in 0 until w.length()) { val o = w.getJSONObject(i); append("${o.optString("name")} ${o.optString("host")} · ${o.opt("ms") ?: "timeout"} ms\n") }
                append("\nЛУЧШИЕ\n"); val b = r.optJSONArray("best"); if (b != null) for (i in 0 until b.length()) { val o = b.getJSONObject(i); append("${o.optString("name")} · ${o.opt("ms")} ms\n") }
            }
        }.getOrElse { it.message ?: "err" }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BackTitle("Худший ping", onBack)
        // The click callback overwrites the probe text, and its job is cancelled when the screen
        // leaves composition.
        TextButton(onClick = { scope.launch { worstPingClick { probeText = it } } }) { Text("Исправить худшее") }
        Text(probeText, color = pgText, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    }
}
