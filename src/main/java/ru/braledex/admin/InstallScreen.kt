/*
 * Collects the fields for a new node, then either runs a preflight check or starts an install job
 * on the Ops server. The install job is followed with pollJob into a progress bar, a stage line
 * and a log. Presets, the profile catalog and past installs load on first composition. The chosen
 * profile decides whether one domain or a client and node domain pair is asked for. Both buttons
 * set the shared busy flag, which disables the preflight button, and the history reloads after
 * each install that is polled to its end.
 */
package ru.braledex.admin

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.braledex.admin.ui.PgCyan
import ru.braledex.admin.ui.PgMuted
import ru.braledex.admin.ui.PgPanel
import ru.braledex.admin.ui.PgPrimaryButton
import ru.braledex.admin.ui.PgText

/** The Install tab: a preset, a profile, the node's fields, preflight and install, and the history. */
@Composable
fun InstallScreen() {
    val scope = rememberCoroutineScope()
    val presets = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val profiles = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val history = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val presetExpanded = remember { mutableStateOf(false) }
    val profileExpanded = remember { mutableStateOf(false) }
    // Starts as "A" before the catalog arrives; if no catalog profile has that id, needsTwo stays
    // false.
    val profile = remember { mutableStateOf("A") }
    val nodeName = remember { mutableStateOf("") }
    val country = remember { mutableStateOf("") }
    val ip = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    val squad = remember { mutableStateOf("") }
    val hostTag = remember { mutableStateOf("") }
    val useShared = remember { mutableStateOf(false) }
    val domain = remember { mutableStateOf("") }
    val clientDomain = remember { mutableStateOf("") }
    val nodeDomain = remember { mutableStateOf("") }
    val bridgeIp = remember { mutableStateOf("") }
    val bridgePassword = remember { mutableStateOf("") }
    val runPreflight = remember { mutableStateOf(true) }
    val force = remember { mutableStateOf(false) }
    // Holds a fraction from 0 to 1 as pollJob passes it on; a job at 42 percent gives 0.42.
    val progress = remember { mutableFloatStateOf(0f) }
    val stage = remember { mutableStateOf("") }
    val log = remember { mutableStateOf("") }
    val busy = remember { mutableStateOf(false) }
    // Looks up the selected id in the catalog. With profile "B" whose entry has needs_two_domains
    // true, the form shows Client domain and Node domain in place of Домен. A missing entry or a
    // missing flag gives false.
    val needsTwo = profiles.value.firstOrNull { it.optString("id") == profile.value }?.optBoolean("needs_two_domains") ?: false

    fun loadHistory() {
        // A failure is dropped and the previous history stays on screen.
        scope.launch { runCatching { history.value = withContext(Dispatchers.IO) { fetchHistory() }.objects() } }
    }
    LaunchedEffect(Unit) {
        runCatching {
            // Presets are fetched before the catalog in one runCatching, so if presets fail the
            // catalog is not fetched. The message then goes to the log, or "err" when the
            // exception has no message.
            presets.value = withContext(Dispatchers.IO) { fetchPresets() }.objects()
            // A catalog without a "profiles" array yields an empty list, which leaves the profile
            // menu empty.
            profiles.value = withContext(Dispatchers.IO) { fetchCatalog() }.optJSONArray("profiles")?.objects().orEmpty()
        }.onFailure { log.value = it.message ?: "err" }
        // Runs whether or not the runCatching failed, and launches its own coroutine.
        loadHistory()
    }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        Text("Install", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(vertical = 10.dp))
        Row {
            Box {
                TextButton(onClick = { presetExpanded.value = true }) { Text("Пресет ▾") }
                DropdownMenu(expanded = presetExpanded.value, onDismissRequest = { presetExpanded.value = false }) {
                    InstallScreenPresetItems(presets, profile, country, hostTag, squad, nodeName, presetExpanded)
                }
            }
            Box {
                TextButton(onClick = { profileExpanded.value = true }) { Text("Профиль: ${profile.value} ▾") }
                DropdownMenu(expanded = profileExpanded.value, onDismissRequest = { profileExpanded.value = false }) {
                    // Picking an entry stores its id as the profile, which feeds needsTwo and the
                    // install request, and closes the menu.
                    profiles.value.forEach { p ->
                        DropdownMenuItem(text = { Text("${p.optString("id")} · ${p.optString("title")}") }, onClick = { profile.value = p.optString("id"); profileExpanded.value = false })
                    }
                }
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Box(Modifier.weight(1f)) { FormField("Имя ноды", nodeName) }
            TextButton(onClick = { scope.launch { loadNodeSuggestion(country, nodeName) } }) { Text("Предложить") }
        }
        FormField("Страна", country)
        FormField("IP", ip)
        FormField("Пароль root", password, secret = true)
        FormField("Squad", squad)
        FormField("Host tag", hostTag)
        // Only the fields of the current profile are shown, and the hidden ones keep their text.
        if (needsTwo) {
            FormField("Client domain", clientDomain)
            FormField("Node domain", nodeDomain)
        } else FormField("Домен", domain)
        FormField("Bridge IP", bridgeIp)
        FormField("Bridge пароль", bridgePassword, secret = true)
        InstallCheck("Shared inbound", useShared)
        InstallCheck("Preflight перед установкой", runPreflight)
        InstallCheck("Force", force)
        Row {
            // busy is set on the main thread before launching, so the button is disabled at the
            // next recomposition, before the preflight call even begins.
            TextButton(enabled = !busy.value, onClick = {
                busy.value = true
                scope.launch { runInstallScreenPreflight(profile, ip, password, domain, bridgeIp, clientDomain, nodeDomain, progress, stage, log, busy) }
            }) { Text("Preflight") }
        }
        PgPrimaryButton("Установить", loading = busy.value, onClick = {
            busy.value = true
            scope.launch {
                // finally clears busy after success, failure and cancellation alike, which enables
                // the preflight button again.
                try {
                    // Builds the install request from the form states and needsTwo and sends it on
                    // the IO dispatcher. The id it returns is the job that is then polled.
                    val id = withContext(Dispatchers.IO) {
                        installScreenInstallJob(needsTwo, profile, nodeName, country, ip, password, squad, hostTag, useShared,
                            clientDomain, domain, bridgeIp, bridgePassword, nodeDomain, runPreflight, force)
                    }
                    // Suspends until the job leaves queued and running, feeding progress, stage
                    // and log at each one-second poll. An exception from any poll ends the wait
                    // and is caught below.
                    pollJob(id, InstallScreenProgressCallback(progress, stage, log))
                    // Runs only after a job that was polled to its end without an exception.
                    loadHistory()
                } catch (e: Exception) { log.value = e.message ?: "err" } finally { busy.value = false }
            }
        })
        // Reading progress.floatValue here subscribes this composition to it, so the bar moves
        // with each poll.
        LinearProgressIndicator(progress = PercentProvider(progress.floatValue), modifier = Modifier.fillMaxWidth().padding(top = 10.dp), color = PgCyan)
        Text(stage.value, color = PgMuted, fontSize = 12.sp)
        Text(log.value, color = PgText, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        Text("История", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
        // Any missing key shows as an empty string, because optString defaults to "".
        history.value.forEach { h ->
            PgPanel(modifier = Modifier.padding(vertical = 4.dp)) {
                Text("${h.optString("node_name")} · ${h.optString("profile")}", color = PgText)
                Text("${h.optString("server_ip")} · ${h.optString("status")} · ${h.optString("finished_at")}", color = PgMuted, fontSize = 12.sp)
            }
        }
    }
}

/**
 * A checkbox with a label. Only the box toggles the state; the label text is not clickable.
 */
@Composable
private fun InstallCheck(label: String, state: MutableState<Boolean>) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(state.value, { state.value = it })
        Text(label, color = PgText)
    }
}
