/*
 * Builds the Compose screens of an admin tools hub. ToolsHub keeps a section key and shows either
 * a menu of cards or one tool screen, and every tool gets a callback that sets the key back to the
 * menu. Each tool screen keeps its own remembered states and starts server calls in a coroutine,
 * moving the call onto Dispatchers.IO. The JSON that comes back is turned into text and written
 * into those states, which makes the screen recompose. Where a screen has a busy flag, the screen
 * sets it before launching and the helper clears it in a finally block.
 */
package ru.braledex.admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.speech.tts.TextToSpeech
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.braledex.admin.data.OpsApi
import ru.braledex.admin.ui.PgAmber as pgAmber
import ru.braledex.admin.ui.PgCyan as pgCyan
import ru.braledex.admin.ui.PgFail as pgFail
import ru.braledex.admin.ui.PgMuted as pgMuted
import ru.braledex.admin.ui.PgPanel
import ru.braledex.admin.ui.PgShape as pgShape
import ru.braledex.admin.ui.PgShapePill as pgShapePill
import ru.braledex.admin.ui.PgSurfaceHi as pgSurfaceHi
import ru.braledex.admin.ui.PgText as pgText
import ru.braledex.admin.ui.fieldColors

/**
 * Switches on a section string held with remember, so the chosen tool lives only as long as this
 * composition.
 */
@Composable
fun ToolsHub(onBack: (() -> Unit)? = null) {
    // The key starts at "menu". Every tool branch gets a lambda that sets it back to "menu", so a
    // tool's back button returns here.
    var section by remember { mutableStateOf("menu") }
    when (section) {
        "clone" -> CloneTool { section = "menu" }
        "batch" -> BatchTool { section = "menu" }
        "latency" -> LatencyTool { section = "menu" }
        "traffic" -> TrafficTool { section = "menu" }
        "voice" -> VoiceTool { section = "menu" }
        "share" -> ShareTool { section = "menu" }
        "vault" -> VaultTool { section = "menu" }
        "offline" -> OfflineDiagnoseTool { section = "menu" }
        "worst" -> WorstPingTool { section = "menu" }
        "quick" -> QuickTool { section = "menu" }
        // Any other section value shows the tools menu.
        else -> Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
            // The link back to the caller appears only when onBack is given, and the default of
            // null hides it.
            if (onBack != null) TextButton(onClick = onBack) { Text("← меню") }
            Text("Инструменты", style = MaterialTheme.typography.titleLarge)
            Text("жирный функционал для дороги", color = pgMuted, modifier = Modifier.padding(bottom = 14.dp))
            // Each card writes a key that matches a branch above. A key that matched no branch
            // would fall into else and just show the menu again.
            ToolCard("Клон ноды", "как эта → новый IP") { section = "clone" }
            ToolCard("CSV batch", "поставить пачку VPS очередью") { section = "batch" }
            ToolCard("Latency", "пинг всех нод с Ops VPS") { section = "latency" }
            ToolCard("Трафик / топ", "кто жрёт и кто живой") { section = "traffic" }
            ToolCard("Голос", "озвучить статус нод") { section = "voice" }
            ToolCard("Share / QR", "домен для другого устройства") { section = "share" }
            ToolCard("VPS Vault", "пароли VPS зашифрованы на сервере") { section = "vault" }
            ToolCard("Offline diagnose all", "очередь диагностики по vault") { section = "offline" }
            ToolCard("Худший ping", "кто тормозит с Ops VPS") { section = "worst" }
            ToolCard("Quick snapshot", "voice + offline + hot users") { section = "quick" }
            Spacer(Modifier.height(16.dp))
        }
    }
}

/**
 * A menu entry: a panel with a bold title over a smaller muted subtitle, and the whole panel is
 * tappable.
 */
@Composable
private fun ToolCard(title: String, subtitle: String, onClick: () -> Unit) {
    // padding comes before clickable, so the tap area sits inside the 10dp bottom gap and the
    // space between cards does not react to taps.
    PgPanel(modifier = Modifier
        .padding(bottom = 10.dp)
        .clickable(onClick = onClick)) {
        Text(title, color = pgText, fontWeight = FontWeight.SemiBold)
        Text(subtitle, color = pgMuted, fontSize = 13.sp)
    }
}

/**
 * Emits three children straight into the caller's layout with no container of its own, so it
 * stacks vertically only inside a Column.
 */
@Composable
private fun BackTitle(title: String, onBack: () -> Unit) {
    TextButton(onClick = onBack) { Text("< К инструментам") }
    Text(title, style = MaterialTheme.typography.titleLarge)
    Spacer(Modifier.height(10.dp))
}

/** Shows the action's short glyph, with its full label as the accessibility description. */
@Composable
private fun ActionLabel(label: String, glyph: @Composable () -> Unit) =
    Box(Modifier.semantics { contentDescription = label }) { glyph() }

/**
 * Clone-node tool screen: inputs for the source node, the new IP, the new name
 * and an optional password, a search and a clone action, and a preview panel.
 */
@Composable
fun CloneTool(onBack: () -> Unit) {
    // The states below hold both the form input and the results. The coroutines started from the
    // buttons write results back into them.
    val scope = rememberCoroutineScope()
    val source = remember { mutableStateOf("") }
    val newIp = remember { mutableStateOf("") }
    val newName = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Holds the server's clone preview. While it is null, no preview panel is drawn.
    val preview = remember { mutableStateOf<JSONObject?>(null) }
    val msg = remember { mutableStateOf<String?>(null) }
    // Both buttons share this flag, so while either call runs neither can be tapped again.
    val busy = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        BackTitle("Клон ноды", onBack)
        OutlinedTextField(source.value, { source.value = it }, label = { Text("IP / имя источника") }, singleLine = true, colors = fieldColors(), shape = pgShape, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp)); OutlinedTextField(newIp.value, { newIp.value = it }, label = { Text("Новый IP") }, singleLine = true, colors = fieldColors(), shape = pgShape, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp)); OutlinedTextField(newName.value, { newName.value = it }, label = { Text("Имя новой ноды") }, singleLine = true, colors = fieldColors(), shape = pgShape, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp)); OutlinedTextField(password.value, { password.value = it }, label = { Text("Пароль (опц.)") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, colors = fieldColors(), shape = pgShape, modifier = Modifier.fillMaxWidth())
        Text("Vault ищет по новому имени / IP", color = pgMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Clears the old message and sets busy before launching. Search needs only a source,
            // and clonePreviewAndFill fills the preview and, when the name is blank, the suggested
            // name.
            Button(onClick = { busy.value = true; msg.value = null; scope.launch { clonePreviewAndFill(source, newIp, newName, preview, msg, busy) } }, enabled = !busy.value && source.value.isNotBlank(), shape = pgShapePill, colors = ButtonDefaults.buttonColors(containerColor = pgSurfaceHi, contentColor = pgText)) { Text("Найти") }
            // Cloning needs both a source and a new IP. All form states go to cloneToolRun
            // together with the preview.
            Button(onClick = { busy.value = true; msg.value = null; scope.launch { cloneToolRun(preview, source, newIp, newName, password, msg, busy) } }, enabled = !busy.value && source.value.isNotBlank() && newIp.value.isNotBlank(), shape = pgShapePill, colors = ButtonDefaults.buttonColors(containerColor = pgCyan, contentColor = Color(0xFF031018))) { Text("Клонировать") }
        }
        // optJSONObject returns null for a missing key, and a null in a Kotlin string template
        // prints as "null". For example, a reply without "source" shows "Источник: null @ null".
        preview.value?.let { p ->
            Spacer(Modifier.height(12.dp))
            PgPanel {
                val src = p.optJSONObject("source"); val sug = p.optJSONObject("suggested")
                Text("Источник: ${src?.optString("name")} @ ${src?.optString("address")}", color = pgText)
                Text("→ ${sug?.optString("node_name")} · ${sug?.optString("profile")} · ${sug?.optString("country_code")}", color = pgCyan)
                // optString yields an empty string when "hint" is absent, so the line is then
                // blank rather than "null".
                Text(p.optString("hint"), color = pgMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            }
        }
        msg.value?.let { Text(it, color = pgAmber, modifier = Modifier.padding(top = 12.dp)) }
    }
}
// Batch tool screen: a CSV input field, the action buttons and the preview and message text.
@Composable
internal fun BatchTool(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // The field starts with a sample: a header-style line, then one row with four columns and one
    // with the optional fifth profile column.
    val csvState = remember {
        mutableStateOf(
            "# name,country,ip,password[,profile]\n" +
                "NL-batch1,NL,1.2.3.4,SECRET\n" +
                "FI-batch1,FI,5.6.7.8,SECRET,tcp-reality\n"
        )
    }
    // Keeping the MutableState objects and delegating locals to them lets the UI read plain
    // values, while the same state objects go to the suspend helpers that write results back.
    var csv by csvState
    val previewState = remember { mutableStateOf<String?>(null) }
    val preview by previewState
    val msgState = remember { mutableStateOf<String?>(null) }
    val msg by msgState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        BackTitle("CSV batch", onBack)
        Text("Строки: name,country,ip,password[,profile] или CSV с заголовком", color = pgMuted, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = csv, onValueChange = { csv = it }, modifier = Modifier.fillMaxWidth().height(220.dp),
            label = { Text("Batch CSV", color = pgMuted) }, shape = pgShape, colors = fieldColors(),
        )
        Spacer(Modifier.height(10.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            Button(
                enabled = !busy,
                onClick = {
                    busy = true
                    scope.launch {
                        // The states are the only way the coroutine updates the screen, and
                        // they are also how busy gets cleared.
                        batchPreview(csvState, previewState, msgState, busyState)
                    }
                },
                shape = pgShapePill,
                colors = ButtonDefaults.buttonColors(containerColor = pgSurfaceHi, contentColor = pgText),
            ) { Text("Dry-run") }
            // The apply path gets no preview state, so an earlier dry-run preview stays on
            // screen.
            Button(
                enabled = !busy,
                onClick = {
                    busy = true
                    scope.launch { batchInstall(csvState, msgState, busyState) }
                },
                shape = pgShapePill,
                colors = ButtonDefaults.buttonColors(containerColor = pgCyan, contentColor = Color(0xFF031018)),
            ) { Text("Применить batch") }
        }
        // Shown in monospace. batchPreview caps the item JSON at 1500 characters, so long batches
        // appear cut off.
        preview?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = pgMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
        msg?.let { Text(it, modifier = Modifier.padding(top = 12.dp), color = pgAmber) }
    }
}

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

/**
 * Reading .value through these inside a composable still counts as a state read, so changes to the
 * states recompose the latency screen.
 */
private fun latencyToolLoading(loading: MutableState<Boolean>) = loading.value

private fun latencyToolError(error: MutableState<String?>) = error.value

private fun latencyToolSummary(summary: MutableState<String>) = summary.value

private fun latencyToolLines(lines: MutableState<List<String>>) = lines.value

@Composable
fun LatencyTool(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    val summary = remember { mutableStateOf("") }
    val lines = remember { mutableStateOf<List<String>>(emptyList()) }

    // LaunchedEffect(Unit) runs once when the screen enters composition. The refresh button below
    // reuses the same function.
    LaunchedEffect(Unit) {
        runLatencyTool(scope, loading, error, summary, lines)
    }

    // The outer Column does not scroll and only the inner list does, so the back button, title and
    // summary stay in place.
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp), Arrangement.Top, Alignment.Start) {
        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
            Column {
                TextButton(onClick = onBack) { ActionLabel("← админка") { Text("←") } }
                Text("Latency", style = MaterialTheme.typography.titleLarge)
            }
            // Refresh goes through runLatencyTool again, which resets the error and sets loading
            // before the new request.
            TextButton(onClick = { runLatencyTool(scope, loading, error, summary, lines) }) {
                ActionLabel("↻ refresh") { Text("↻") }
            }
        }
        Text(latencyToolSummary(summary), color = pgMuted, fontSize = 13.sp)
        // The progress bar shows only while loading is true, which is from the start of a run
        // until its finally block.
        if (latencyToolLoading(loading)) LinearProgressIndicator(modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp), color = pgCyan)
        latencyToolError(error)?.let {
            Text(it, color = pgFail)
        }
        // Only the result rows scroll. The trailing spacer leaves room below the last row.
        Column(modifier = Modifier.verticalScroll(rememberScrollState()).padding(top = 8.dp), Arrangement.Top, Alignment.Start) {
            latencyToolLines(lines).forEach { row ->
                Text(row, modifier = Modifier.padding(vertical = 3.dp), color = pgText, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
            }
            Spacer(modifier = Modifier.height(20.dp))
        }
    }
}

// Runs the latency probe on the IO dispatcher, then writes the summary and result lines into the
// given states; an exception's message goes to the error state, and loading is always cleared.
private fun runLatencyTool(
    scope: CoroutineScope,
    loading: MutableState<Boolean>, error: MutableState<String?>,
    summary: MutableState<String>, lines: MutableState<List<String>>,
) {
    // loading and error are set synchronously, before the coroutine starts. This means the bar
    // appears and any old error disappears on the next frame, without waiting for the network.
    loading.value = true
    error.value = null
    scope.launch {
        try {
            val r = withContext(Dispatchers.IO) { latencyNodesRun() }
            // optInt gives 0 for absent keys. For example, ok=5, fail=1, panel_online=4 and
            // panel_total=6 give "ok 5 / fail 1 · panel 4/6".
            summary.value = "ok ${r.optInt("ok")} / fail ${r.optInt("fail")} · panel ${r.optInt("panel_online")}/${r.optInt("panel_total")}"
            val arr = r.optJSONArray("items")
            // The list is replaced as a whole, and a reply without "items" empties it.
            lines.value = if (arr == null) emptyList() else buildList {
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // A missing best_ms makes opt return null, so the row reads "timeout ms".
                    // Otherwise the number is printed as it is, for example "42 ms".
                    val ms = o.opt("best_ms") ?: "timeout"
                    // A filled dot marks ok=true. A hollow dot marks false or a missing flag.
                    val dot = if (o.optBoolean("ok")) "●" else "○"
                    add("$dot ${o.optString("name")} ${o.optString("country")} ${o.optString("host")} · $ms ms")
                }
            }
        } catch (e: Exception) {
            // An exception without a message leaves error null, so no error text is shown for it.
            error.value = e.message
        } finally {
            // finally clears loading after success and after failure alike, so the progress bar
            // never stays on after a run ends.
            loading.value = false
        }
    }
}

// Traffic tool screen: loads traffic figures and shows them as monospace text.
@Composable
fun TrafficTool(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    var text by remember { mutableStateOf("загрузка…") }
    // runCatching wraps the whole request and formatting, so any failure replaces the placeholder
    // with the exception's message, or "error".
    LaunchedEffect(Unit) { runCatching {
        val r = withContext(Dispatchers.IO) { trafficToolRequest() }
        // For example, online=7 and total_nodes=9 give the first line "online 7/9", followed by
        // the top-traffic heading.
        val sb = StringBuilder("online ${r.optInt("online")}/${r.optInt("total_nodes")}\n\nТОП ТРАФИК\n")
        r.optJSONArray("top_traffic")?.let { a ->
            for (i in 0 until minOf(12, a.length())) a.getJSONObject(i).let {
                // formatBytes renders the byte count, for example 1536 becomes "1.5 KB".
                // usersOnline comes from opt, so an absent value prints "null".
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
        // The per-country section has no cap: every element of by_country is printed.
        r.optJSONArray("by_country")?.let { a ->
            for (i in 0 until a.length()) a.getJSONObject(i).let {
                sb.append("${it.optString("country")}: ${it.optInt("online")}/${it.optInt("total")} · users ${it.optInt("users")}\n")
            }
        }
        // text is assigned only once every section is built, so a failure part way through shows
        // only the error message and no partial report.
        text = sb.toString()
    }.onFailure { text = it.message ?: "error" } }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BackTitle("Трафик / топ", onBack)
        Text(text, color = pgText, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    }
}

// The voice tool screen: the short and full voice status, read aloud with TextToSpeech.
@Composable
fun VoiceTool(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    val short = remember { mutableStateOf("") }
    // Holds the speech engine so the click handler can reach it. It stays null until the effect
    // below has created it.
    val tts = remember { mutableStateOf<TextToSpeech?>(null) }
    DisposableEffect(Unit) {
        // engine is declared before it is constructed so that the init callback can refer to it.
        // The Russian locale is set only when initialisation reports SUCCESS.
        var engine: TextToSpeech? = null
        engine = TextToSpeech(ctx) { status ->
            if (status == TextToSpeech.SUCCESS) engine?.language = Locale("ru", "RU")
        }
        tts.value = engine
        // The engine is shut down when the screen leaves composition, releasing it.
        onDispose { engine?.shutdown() }
    }
    // Loads the status once on entry. The refresh button calls the same loader.
    LaunchedEffect(Unit) { voiceToolLoad(scope, text, short) }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        BackTitle("Голосовой статус", onBack)
        PgPanel {
            // Shows "…" until a non-blank short text arrives.
            Text(if (short.value.isBlank()) "…" else short.value, color = pgCyan, fontWeight = FontWeight.SemiBold)
            Text(text.value, color = pgText, modifier = Modifier.padding(top = 8.dp))
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // Speaks the full text, not the short one. QUEUE_FLUSH drops any speech in progress,
            // and a tap before the engine exists does nothing because of the safe call.
            Button(
                onClick = { tts.value?.speak(text.value, TextToSpeech.QUEUE_FLUSH, null, "pg") },
                shape = pgShapePill,
                colors = ButtonDefaults.buttonColors(containerColor = pgCyan, contentColor = Color(0xFF031018)),
            ) { Text("Прочитать") }
            // Reloads both texts. voiceToolLoad starts its own coroutine, so the click handler
            // returns at once.
            Button(
                onClick = { voiceToolLoad(scope, text, short) },
                shape = pgShapePill,
                colors = ButtonDefaults.buttonColors(containerColor = pgSurfaceHi, contentColor = pgText),
            ) { Text("Обновить") }
        }
    }
}

// Shows the ops host, URL and login hint for opening the console on another device,
// with a button that copies the URL to the clipboard.
@Composable
fun ShareTool(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    var host by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var hint by remember { mutableStateOf("") }
    // Loads the values once when the screen opens; failures are ignored.
    LaunchedEffect(Unit) {
        runCatching {
            val d = withContext(Dispatchers.IO) { shareToolRequest() }
            // optString returns "" for missing keys. A failed or empty load therefore leaves host
            // blank, and it shows as "…".
            host = d.optString("host"); url = d.optString("url")
            hint = d.optString("login_hint")
        }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        BackTitle("Share / другое устройство", onBack)
        PgPanel {
            Text("OPS DOMAIN", style = MaterialTheme.typography.labelSmall)
            Text(host.ifBlank { "…" }, color = pgCyan, fontSize = 22.sp,
                fontWeight = FontWeight.Bold)
            Text(url, color = pgMuted, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
            Text(hint, color = pgMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
        }
        Spacer(Modifier.height(12.dp))
        // Copies whatever url currently holds, which is an empty string if loading has not filled
        // it.
        Button(onClick = {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("ops", url))
        }, modifier = Modifier.fillMaxWidth(), shape = pgShapePill,
            colors = ButtonDefaults.buttonColors(containerColor = pgCyan,
                contentColor = Color(0xFF031018))) { Text("Копировать URL") }
        Spacer(Modifier.height(8.dp))
        Text("Открой URL в браузере другого устройства (web-консоль) или поставь APK с Desktop.",
            color = pgMuted, fontSize = 13.sp)
    }
}

/**
 * Quick snapshot screen: loads a combined report once, then shows the voice text, the offline node
 * names and the busy nodes as plain text.
 */
@Composable
fun QuickTool(onBack: () -> Unit) {
    var text by remember { mutableStateOf("…") }
    // Runs once per entry into composition. There is no refresh control, so reopening the tool is
    // the only way to reload.
    LaunchedEffect(Unit) {
        runCatching {
            val j = withContext(Dispatchers.IO) { quickRun() }
            val head = j.optJSONObject("voice")
            val names = j.optJSONArray("offline_names")
            val hot = j.optJSONArray("hot")
            text = buildString {
                // When "voice" is missing, head is null and appending a null String writes the
                // word "null" as the first line.
                append(head?.optString("text")); append("\n\n")
                append("offline: ")
                // Names are separated by spaces, with a trailing space. A missing array leaves
                // "offline: " empty.
                if (names != null) for (i in 0 until names.length()) append(names.getString(i)).append(" ")
                append("\n\nhot:\n")
                // Each entry gives a line such as "NL-1 users=12". A missing "users" prints
                // "users=null".
                if (hot != null) for (i in 0 until hot.length()) { val h = hot.getJSONObject(i); append(h.optString("name") + " users=" + h.opt("users") + "\n") }
            }
        }.onFailure { text = it.message ?: "err" }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        BackTitle("Quick snapshot", onBack)
        Text(text, color = pgText, fontSize = 14.sp)
    }
}

// Offline diagnose screen: a title, a status text and a button that starts the diagnose queue.
@Composable
fun OfflineDiagnoseTool(onBack: () -> Unit) {
    // msgState and busyState go to offlineDiagnoseRun as states, so the run can update the text
    // and unlock the button from its coroutine.
    val scope = rememberCoroutineScope()
    // This stays on screen until the run replaces it through the message state.
    val msgState = remember { mutableStateOf("Запустит diagnose для всех offline нод, у которых пароль есть в Vault.") }
    val msg by msgState
    val busyState = remember { mutableStateOf(false) }
    var busy by busyState
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        BackTitle("Offline diagnose all", onBack)
        Text(msg, fontSize = 13.sp, color = pgMuted)
        Spacer(Modifier.height(12.dp))
        // busy is set before launching so a second tap cannot start a parallel run. Only the
        // run clears it, so the button stays disabled until offlineDiagnoseRun sets
        // busy = false.
        Button(onClick = { busy = true; scope.launch { offlineDiagnoseRun(msgState, busyState) } }, modifier = Modifier.fillMaxWidth(), enabled = !busy,
            shape = pgShapePill,
            colors = ButtonDefaults.buttonColors(containerColor = pgAmber, contentColor = Color(0xFF1A1200))) {
            // While busy, the label shows "…" instead of the start text.
            Text(if (busy) "…" else "Запустить очередь", fontWeight = FontWeight.Bold)
        }
    }
}

/**
 * Vault screen: a form for label, host, password and note, a save button and the stored entries
 * listed as monospace lines.
 */
@Composable
@Suppress("LongMethod")
fun VaultTool(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val labelState = remember { mutableStateOf("") }
    var label by labelState
    val hostState = remember { mutableStateOf("") }
    var host by hostState
    val passwordState = remember { mutableStateOf("") }
    var password by passwordState
    val noteState = remember { mutableStateOf("") }
    var note by noteState
    val linesState = remember { mutableStateOf(emptyList<String>()) }
    val lines by linesState
    val msgState = remember { mutableStateOf<String?>(null) }
    val msg by msgState

    // Loads the entry list once when the screen opens. reloadVault gets the screen's scope and the
    // list and message states.
    LaunchedEffect(Unit) { reloadVault(scope, linesState, msgState) }

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        BackTitle("VPS Vault", onBack)
        Text("Пароли шифруются на Ops-сервере (Fernet). Удобно для диагностики.", color = pgMuted, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = label,
            onValueChange = { label = it },
            label = { Text("Название (например Example SSH)") },
            singleLine = true,
            shape = pgShape,
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors(),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = host,
            onValueChange = { host = it },
            label = { Text("Хост (ip/домен)") },
            singleLine = true,
            shape = pgShape,
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors(),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Пароль (или ключ)") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            shape = pgShape,
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors(),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = note,
            onValueChange = { note = it },
            label = { Text("Заметка (необязательно)") },
            singleLine = true,
            shape = pgShape,
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors(),
        )
        Spacer(Modifier.height(10.dp))
        // Saving needs only a label and a host, so an empty password or note is still sent.
        Button(
            onClick = {
                // On success the message says so, the password is cleared and the list reloads;
                // an error shows its message and keeps the fields.
                scope.launch { vaultSaveAndReload(labelState, hostState, passwordState, noteState, msgState, scope, linesState) }
            },
            enabled = label.isNotBlank() && host.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = pgCyan, contentColor = Color(0xFF031018)),
            shape = pgShapePill,
        ) { Text("Сохранить", fontWeight = FontWeight.ExtraBold) }
        // The message appears only while msgState holds a value, below the button and above the
        // list.
        msg?.let { Text(it, color = pgAmber, modifier = Modifier.padding(top = 8.dp)) }
        Spacer(Modifier.height(12.dp))
        // Each entry is one line, shown in monospace.
        lines.forEach { line ->
            Text(line, color = pgText, fontSize = 12.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(vertical = 3.dp))
        }
    }
}

// Formats a byte count with a 1024-based unit, e.g. "1.5 MB"; zero and negative give "0".
internal fun formatBytes(v: Long): String {
    if (v <= 0L) return "0"
    val u = arrayOf("B", "KB", "MB", "GB", "TB")
    var x = v.toDouble()
    var i = 0
    // Divides by 1024 until the value drops below 1024 or the unit reaches TB. For example, 1536 →
    // 1.5 with index 1, giving KB, and 5·1024⁵ stops at TB as 5120.0.
    while (x >= 1024.0 && i < u.lastIndex) {
        x /= 1024
        i++
    }
    // String.format uses the default locale, so on a Russian-locale device the separator is a
    // comma, as in "1,5 KB".
    return String.format("%.1f %s", x, u[i])
}

/**
 * Dry-run path: sends the CSV for parsing and writes a preview or an error. busy is released at
 * the end either way.
 */
private suspend fun batchPreview(
    csv: MutableState<String>,
    preview: MutableState<String?>,
    msg: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // csv.value is read on the IO thread, at the moment the call starts.
        val r = withContext(Dispatchers.IO) { OpsApi.batchParse(csv.value) }
        // optInt gives 0 when "count" is absent.
        val count = r.optInt("count")
        // With no "items" array, optJSONArray returns null, and calling toString on it gives the
        // text "null".
        val items = r.optJSONArray("items").toString()
        // For example, count=2 gives "строк: 2" followed by at most the first 1500 characters of
        // the items JSON.
        preview.value = "строк: $count\n${items.take(1500)}"
        msg.value = null
    } catch (e: Exception) {
        msg.value = e.message
        // On failure the preview is cleared so that an old preview is not shown next to the new
        // error.
        preview.value = null
    } finally {
        // finally is where the dry-run path sets busy back to false, re-enabling both batch
        // buttons.
        busy.value = false
    }
}

/**
 * Apply path: submits the CSV and reports the batch id and job count. It leaves the preview state
 * untouched.
 */
private suspend fun batchInstall(csv: MutableState<String>, msg: MutableState<String?>, busy: MutableState<Boolean>) {
    try {
        val r = withContext(Dispatchers.IO) { OpsApi.batchInstall(csv.value) }
        // For example, batch_id "b7" with count 2 gives "Batch b7: 2 jobs в очередь. Смотри Jobs."
        msg.value = "Batch ${r.optString("batch_id")}: ${r.optInt("count")} jobs в очередь. Смотри Jobs."
    } catch (e: Exception) {
        msg.value = e.message
    } finally {
        busy.value = false
    }
}

/**
 * Asks for a clone preview using the trimmed form values, stores it, and fills in the suggested
 * node name when the name field is empty.
 */
private suspend fun clonePreviewAndFill(
    source: MutableState<String>,
    newIp: MutableState<String>,
    newName: MutableState<String>,
    preview: MutableState<JSONObject?>,
    msg: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    try {
        // The preview is stored before "suggested" is read, so if that read fails the preview
        // panel still updates.
        preview.value = withContext(Dispatchers.IO) {
            OpsApi.clonePreview(source.value.trim(), newIp.value.trim(), newName.value.trim())
        }
        val p = preview.value!!
        // getJSONObject throws when "suggested" is missing. The catch below then shows the
        // exception's message.
        val sug = p.getJSONObject("suggested")
        // The name is filled only when blank, so a name the user already typed is kept.
        if (newName.value.isBlank()) newName.value = sug.optString("node_name")
    } catch (e: Exception) {
        msg.value = e.message
    } finally {
        // busy is cleared in finally, so the clone buttons re-enable after success and after
        // failure alike.
        busy.value = false
    }
}

// Helpers for the voice tool: reading and writing its text, short text and
// text-to-speech state, and loading the voice tool's content in a coroutine.
private fun voiceToolText(textState: androidx.compose.runtime.MutableState<String>): String {
    return textState.value
}

private fun setVoiceToolText(
    textState: androidx.compose.runtime.MutableState<String>,
    v: String
) {
    textState.value = v
}

private fun voiceToolShort(shortState: androidx.compose.runtime.MutableState<String>): String {
    return shortState.value
}

private fun setVoiceToolShort(
    shortState: androidx.compose.runtime.MutableState<String>,
    v: String
) {
    shortState.value = v
}

private fun voiceToolTts(ttsState: androidx.compose.runtime.MutableState<android.speech.tts.TextToSpeech?>): android.speech.tts.TextToSpeech? {
    return ttsState.value
}

private fun setVoiceToolTts(
    ttsState: androidx.compose.runtime.MutableState<android.speech.tts.TextToSpeech?>,
    v: android.speech.tts.TextToSpeech?
) {
    ttsState.value = v
}

// Loads the JSON on the IO dispatcher and fills the text and short text;
// on failure the text shows the error message.
private fun voiceToolLoad(
    scope: kotlinx.coroutines.CoroutineScope,
    textState: androidx.compose.runtime.MutableState<String>,
    shortState: androidx.compose.runtime.MutableState<String>
) {
    scope.launch {
        // runCatching covers both the request and the two writes, so any failure skips the
        // remaining writes.
        val result = runCatching {
            val json =
                withContext(kotlinx.coroutines.Dispatchers.IO) {
                    voiceStatusRequest()
                }
            setVoiceToolText(textState, json.optString("text"))
            setVoiceToolShort(shortState, json.optString("short"))
        }
        // On failure only the full text changes, to the message or "error". The short line keeps
        // its previous value.
        if (result.isFailure) setVoiceToolText(textState, result.exceptionOrNull()?.message ?: "error")
    }
}

// Worst-ping tool screen: probes hosts in the background and shows the worst
// and best results as text under a back title.
@Composable fun WorstPingTool(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val probeState = remember { mutableStateOf("probe…") }
    var probeText by probeState
    LaunchedEffect(Unit) {
        // The probe text gets either the built report or the failure message in one assignment, so
        // "probe…" stays until one of them arrives.
        probeText = runCatching {
            val r = withContext(Dispatchers.IO) { worstPingRequest() }
            buildString {
                // optInt gives 0 when "probed" is absent.
                append("probed ${r.optInt("probed")}\n\nХУДШИЕ\n")
                val w = r.optJSONArray("worst"); if (w != null) for (i in 0 until w.length()) { val o = w.getJSONObject(i); append("${o.optString("name")} ${o.optString("host")} · ${o.opt("ms") ?: "timeout"} ms\n") }
                // In the best list, ms comes from opt with no fallback, so a missing value prints
                // "null ms".
                append("\nЛУЧШИЕ\n"); val b = r.optJSONArray("best"); if (b != null) for (i in 0 until b.length()) { val o = b.getJSONObject(i); append("${o.optString("name")} · ${o.opt("ms")} ms\n") }
            }
        }.getOrElse { it.message ?: "err" }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
        BackTitle("Худший ping", onBack)
        // The button hands the same probe state to worstPingTextUpdate, so anything that function
        // writes replaces the report shown below.
        TextButton(onClick = { scope.launch { worstPingTextUpdate(probeState) } }) { Text("Исправить худшее") }
        Text(probeText, color = pgText, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
    }
}
