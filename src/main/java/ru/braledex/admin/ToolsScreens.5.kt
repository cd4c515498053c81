package ru.braledex.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import ru.braledex.admin.ui.pgCyan
import ru.braledex.admin.ui.pgFail
import ru.braledex.admin.ui.pgMuted
import ru.braledex.admin.ui.pgText

// State accessors of the batch tool screen.
private fun batchToolCsv(csv: MutableState<String>) = csv.value

private fun batchToolSetCsv(csv: MutableState<String>, value: String) {
    csv.value = value
}

private fun batchToolPreview(preview: MutableState<String>) = preview.value

private fun batchToolSetPreview(preview: MutableState<String>, value: String) {
    preview.value = value
}

private fun batchToolMsg(msg: MutableState<String>) = msg.value

private fun batchToolSetMsg(msg: MutableState<String>, value: String) {
    msg.value = value
}

private fun batchToolBusy(busy: MutableState<Boolean>) = busy.value

private fun batchToolSetBusy(busy: MutableState<Boolean>, value: Boolean) {
    busy.value = value
}

private fun latencyToolLoading(loading: MutableState<Boolean>) = loading.value

private fun latencyToolError(error: MutableState<String?>) = error.value

private fun latencyToolSummary(summary: MutableState<String>) = summary.value

private fun latencyToolLines(lines: MutableState<List<String>>) = lines.value

private fun latencyToolRun(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    summary: MutableState<String>,
    lines: MutableState<List<String>>,
) {
    // The request runs in the caller's scope, so it is cancelled when the screen leaves
    // composition.
    scope.launch {
        loading.value = true
        // A failed request clears no earlier summary or lines, so the last good data stays on
        // screen under the error.
        error.value = null
        runCatching { AdminApi.getLatencyDigest(hours = 24) }
            .onSuccess {
                // With windowHours 24 and a blank updatedAt this reads "Окно: last 24ч · updatedAt
                // —".
                summary.value = "Окно: last ${it.windowHours}ч · updatedAt ${it.updatedAt.ifBlank { "—" }}"
                // A non-null message replaces the whole channel list with that single line, so no
                // per-channel rows are shown.
                lines.value = it.message?.let { msg -> listOf(msg) }
                    ?: it.channels.map { ch ->
                        val p95 = ch.p95Ms?.let { "p95=${it}ms" } ?: "p95=—"
                        // A missing p95 or max prints a dash, giving a row like "api · total=10
                        // ok=9 · p95=120ms · max=—".
                        val max = ch.maxMs?.let { "max=${it}ms" } ?: "max=—"
                        "${ch.channel} · total=${ch.total} ok=${ch.ok} · $p95 · $max"
                    }
            }
            .onFailure { error.value = it.message ?: "Ошибка загрузки latency" }
        // runCatching handles the failure, so loading is reset after both success and failure.
        loading.value = false
    }
}

@Composable
fun LatencyTool(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val summary = remember { mutableStateOf("") }
    val lines = remember { mutableStateOf<List<String>>(emptyList()) }

    // This runs once when the screen enters composition and returns at once, because the request
    // is launched in the remembered scope.
    LaunchedEffect(Unit) {
        latencyToolRun(scope, loading, error, summary, lines)
    }

    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp), Arrangement.Top, Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Column {
                TextButton(onClick = onBack) { ActionLabel("← админка") { Text("←") } }
                Text("Latency", style = MaterialTheme.typography.titleLarge)
            }
            // Each press launches its own request, and whichever finishes last sets the shown
            // values.
            TextButton(onClick = { latencyToolRun(scope, loading, error, summary, lines) }) {
                ActionLabel("↻ refresh") { Text("↻") }
            }
        }
        Text(latencyToolSummary(summary), color = pgMuted, fontSize = 13.sp)
        if (latencyToolLoading(loading)) LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), color = pgCyan)
        latencyToolError(error)?.let {
            Text(it, color = pgFail)
        }
        Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(top = 8.dp), Arrangement.Top, Alignment.Start) {
            latencyToolLines(lines).forEach { row ->
                Text(row, modifier = Modifier.padding(vertical = 3.dp), color = pgText, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
            // Keeps the last row clear of the bottom edge when scrolled to the end.
            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}
