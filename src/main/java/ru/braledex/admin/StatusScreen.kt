/*
 * Shows the Ops server's nodes with online dots and favourite stars taken from per-node notes,
 * alerts with acknowledge, a quick summary, vault labels and a status line. load() fetches these
 * in order and reruns from the refresh button. Tapping a node opens a panel that keeps its root
 * password and note, runs a diagnose job followed with pollJob, and starts a clone to a new IP.
 * Diagnose and clone share one busy flag, progress, stage and log. objects(), the
 * JSONArray-to-list helper used across the screens, is defined here as well.
 */
package ru.braledex.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.braledex.admin.data.OpsApi
import ru.braledex.admin.ui.PgAmber
import ru.braledex.admin.ui.PgCyan
import ru.braledex.admin.ui.PgFail
import ru.braledex.admin.ui.PgMuted
import ru.braledex.admin.ui.PgOk
import ru.braledex.admin.ui.PgPanel
import ru.braledex.admin.ui.PgText

/** The array's objects as a list. */
internal fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

/** The Status tab: alerts, the voice status, the nodes and the diagnose panel of the picked node. */
@Composable
fun StatusScreen() {
    val scope = rememberCoroutineScope()
    val nodes = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    // Notes keyed by node name; an entry may carry a favorite flag.
    val notes = remember { mutableStateOf(JSONObject()) }
    val alerts = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val quick = remember { mutableStateOf<JSONObject?>(null) }
    val vault = remember { mutableStateOf(JSONArray()) }
    // One status line: the voice short status, or the last error.
    val error = remember { mutableStateOf<String?>(null) }
    // When true, the list keeps only nodes whose online flag is false or missing.
    val onlyOffline = remember { mutableStateOf(false) }
    // Non-null opens the diagnose panel for that address.
    val diagIp = remember { mutableStateOf<String?>(null) }
    val diagName = remember { mutableStateOf("") }
    val diagPass = remember { mutableStateOf("") }
    val diagNote = remember { mutableStateOf("") }
    val diagLog = remember { mutableStateOf("") }
    val diagBusy = remember { mutableStateOf(false) }
    val cloneNewIp = remember { mutableStateOf("") }
    val cloneMsg = remember { mutableStateOf<String?>(null) }
    val progress = remember { mutableFloatStateOf(0f) }
    val stage = remember { mutableStateOf("") }

    fun load() {
        scope.launch {
            runCatching {
                // The five fetches run one after another in one runCatching, and the first failure
                // skips the rest and sets error. A dashboard without "nodes" gives an empty list.
                nodes.value = withContext(Dispatchers.IO) { fetchDashboard() }.optJSONArray("nodes")?.objects().orEmpty()
                notes.value = withContext(Dispatchers.IO) { statusScreenNotesLoad() }
                alerts.value = withContext(Dispatchers.IO) { fetchAlerts() }.objects()
                quick.value = withContext(Dispatchers.IO) { statusScreenQuickLoad() }
                vault.value = withContext(Dispatchers.IO) { statusScreenVaultLoad() }
            }.onFailure { error.value = it.message }
            // Runs whether or not a fetch failed, and is handed the same error state that the
            // fetches write to.
            VoiceStatusLoader(error).run()
        }
    }
    LaunchedEffect(Unit) { load() }

    LazyColumn(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        item {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Статус", style = MaterialTheme.typography.titleLarge)
                TextButton(onClick = { load() }) { Text("↻") }
            }
            error.value?.let { Text(it, color = PgCyan) }
            quick.value?.let { q ->
                val off = q.optJSONArray("offline_names")?.let { a -> (0 until a.length()).joinToString(", ") { a.getString(it) } }
                val hot = q.optJSONArray("hot")?.objects()?.joinToString(", ") { "${it.optString("name")} ${it.opt("users")}" }
                Text("offline: $off · hot: $hot", color = PgMuted, fontSize = 12.sp)
            }
            // An empty vault array prints "Vault: " with nothing after it.
            Text("Vault: ${vault.value.objects().joinToString(", ") { it.optString("label") }}", color = PgMuted, fontSize = 12.sp)
            alerts.value.forEach { a ->
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Acked alerts are muted and show a mark. The others get an Ack button that
                    // receives the scope, the alert and the list state.
                    Text(a.optString("text"), color = if (a.optBoolean("acked")) PgMuted else PgAmber, modifier = Modifier.weight(1f))
                    if (a.optBoolean("acked")) Text("ack ✓", color = PgMuted, fontSize = 12.sp)
                    else TextButton(onClick = AlertRefreshAction(scope, a, alerts)) { Text("Ack") }
                }
            }
            Row {
                // Receives the clone message, the offline filter and the error line, and runs in
                // this scope.
                TextButton(onClick = { scope.launch { OfflineDiagnosis(cloneMsg, onlyOffline, error).run() } }) { Text("Diagnose all offline") }
                if (onlyOffline.value) TextButton(onClick = { onlyOffline.value = false }) { Text("Показать все") }
            }
            // While the panel is open it shows cloneMsg itself, so the header shows it only when
            // the panel is closed.
            if (diagIp.value == null) cloneMsg.value?.let { Text(it, color = PgAmber) }
        }
        if (diagIp.value != null) item {
            PgPanel(modifier = Modifier.padding(vertical = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${diagName.value} · ${diagIp.value}", color = PgText, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    TextButton(onClick = StatusScreenClearIp(diagIp)) { Text("Закрыть") }
                }
                FormField("Пароль root", diagPass, secret = true)
                FormField("Заметка", diagNote)
                Row {
                    TextButton(onClick = {
                        scope.launch {
                            // The call's result replaces the whole notes object, so the stars in
                            // the list refresh with it.
                            runCatching { notes.value = withContext(Dispatchers.IO) { OpsApi.saveNote(diagName.value, diagNote.value) } }
                                .onFailure { error.value = it.message }
                        }
                    }) { Text("Сохранить заметку") }
                    // Clears progress, stage and log first, so no output from an earlier diagnose
                    // or clone remains. busy also disables the clone button until finally resets
                    // it.
                    TextButton(enabled = !diagBusy.value, onClick = {
                        diagBusy.value = true; progress.floatValue = 0f; stage.value = ""; diagLog.value = ""
                        scope.launch {
                            try {
                                // An absent IP is sent as an empty string.
                                val id = withContext(Dispatchers.IO) { OpsApi.diagnoseSmart(diagIp.value.orEmpty(), diagPass.value, diagName.value) }
                                // Uses the same progress callback as the install screen, with the
                                // log written into diagLog.
                                pollJob(id, InstallScreenProgressCallback(progress, stage, diagLog))
                            } catch (e: Exception) { diagLog.value = e.message ?: "err" } finally { diagBusy.value = false }
                        }
                    }) { Text("Диагностика") }
                }
                LinearProgressIndicator(progress = PercentProvider(progress.floatValue), modifier = Modifier.fillMaxWidth(), color = PgCyan)
                Text(stage.value, color = PgMuted, fontSize = 12.sp)
                FormField("Новый IP для клона", cloneNewIp)
                // Disabled while a run is busy or the new IP is blank. The action receives the
                // same busy, progress, stage and log states as diagnose.
                TextButton(enabled = !diagBusy.value && cloneNewIp.value.isNotBlank(), onClick = StatusScreenCloneAction(scope, diagBusy, progress, stage, cloneMsg, diagName, cloneNewIp, diagPass, diagLog)) { Text("Клонировать") }
                cloneMsg.value?.let { Text(it, color = PgAmber) }
                Text(diagLog.value, color = PgText, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
        }
        // With onlyOffline on, a node with online false or no online key stays, and one with
        // online true is hidden. Row keys from ItemKey must be unique.
        items(nodes.value.filter { !onlyOffline.value || !it.optBoolean("online") }, key = ItemKey) { n ->
            val name = n.optString("name")
            // No note for the name means the node is not a favourite.
            val fav = notes.value.optJSONObject(name)?.optBoolean("favorite") ?: false
            // Hands the node and every panel state to DeviceSelectedAction.
            Row(Modifier.fillMaxWidth().clickable(onClick = DeviceSelectedAction(n, name, diagIp, diagName, diagPass, cloneNewIp, diagLog, cloneMsg, notes, diagNote)).padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically) {
                Text("●", color = if (n.optBoolean("online")) PgOk else PgFail)
                Column(Modifier.weight(1f).padding(start = 8.dp)) {
                    Text(name, color = PgText, fontWeight = FontWeight.SemiBold)
                    Text("${n.optString("address")} · ${n.optString("country_code")}", color = PgMuted, fontSize = 12.sp)
                }
                // NoteSaveAction gets the current fav value together with the name and the notes
                // state.
                TextButton(onClick = NoteSaveAction(scope, name, fav, notes)) { Text(if (fav) "★" else "☆", color = PgAmber) }
            }
        }
    }
}
