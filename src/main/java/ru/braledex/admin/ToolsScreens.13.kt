package ru.braledex.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@Composable
private fun VaultTool(
    base: String, key: String,
    cloudFolders: List<String>, cloudPrefixes: List<String>,
    onClose: () -> Unit, onSaved: () -> Unit
) {
    val scope = rememberCoroutineScope()
    var label       by rememberSaveable { mutableStateOf("") }
    var host        by rememberSaveable { mutableStateOf("") }
    var password    by rememberSaveable { mutableStateOf("") }
    // Plain remember, not saveable: the password falls back to hidden after configuration changes,
    // and the list and message are lost until the next reload.
    var showPwd     by remember { mutableStateOf(false) }
    var note        by rememberSaveable { mutableStateOf("") }
    var lines       by remember { mutableStateOf<List<String>>(emptyList()) }
    var msg         by remember { mutableStateOf<String?>(null) }
    var busy        by remember { mutableStateOf(false) }
    // Read once when first composed; saving here does not refresh it.
    var hostHistory by remember { mutableStateOf(load(ctxVault(), KEY_HOST_HISTORY, "vault")) }

    // Loads the stored entries' metadata in the background, one display line per entry.
    fun reload() {
        scope.launch {
            try {
                val arr = withContext(Dispatchers.IO) { loadVaultEntries() }
                val out = mutableListOf<String>()
                for (i in 0 until arr.length()) {
                    val o = arr.getJSONObject(i)
                    // Missing fields show as empty text, and a missing has_password flag reads as
                    // "no".
                    out.add("${o.optString("label")} · ${o.optString("host")} · pwd=${if (o.optBoolean("has_password")) "yes" else "no"}")
                }
                // Assigned only after every entry is formatted, so a parse failure keeps the
                // previous list and just sets the message.
                lines = out
            } catch (t: Throwable) { msg = t.message }
        }
    }

    Scaffold(
        topBar = { MiniTopBar("SSH-пароли", onClose) },
        bottomBar = { AdminBottomBar(msg, loading = {}) }
    ) { pad ->
        Column(Modifier.fillMaxSize().padding(pad).windowInsetsPadding(WindowInsets.safeDrawing).padding(horizontal = 14.dp, vertical = 10.dp).verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Label("Новая / обновить запись")
            TextField(value = label, onValueChange = { label = it }, label = { Text("Название (например «T31 однушка»)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            ComboInput(value = host, onValueChange = { host = it }, history = hostHistory, label = "host (Cloudflare ссылка)")
            TextField(value = password, onValueChange = { password = it }, label = { Text("Пароль root") }, singleLine = true, modifier = Modifier.fillMaxWidth(),
                visualTransformation = if (showPwd) VisualTransformation.None else PasswordVisualTransformation(),
                trailingIcon = { TextButton(onClick = { showPwd = !showPwd }) { Text(Glyph.eye(showPwd)) } })
            TextField(value = note, onValueChange = { note = it }, label = { Text("Заметки (опц.)") }, singleLine = true, modifier = Modifier.fillMaxWidth())
            Button(onClick = {
                scope.launch {
                    // The button is disabled while busy, which blocks a second save from a double
                    // tap.
                    busy = true; msg = null
                    try {
                        withContext(Dispatchers.IO) {
                            saveVaultEntry(host, label, password, note, cloudFolders, cloudPrefixes)
                        }
                        // Only the secret fields are cleared, and only after a successful save;
                        // label and host stay so another entry for the same host needs less
                        // typing. On failure everything stays for a retry.
                        password = ""; note = ""
                        onSaved()
                    } catch (t: Throwable) { msg = t.message }
                    finally { busy = false }
                }
            }, enabled = !busy && label.isNotBlank() && host.isNotBlank() && password.isNotBlank(),
               modifier = Modifier.fillMaxWidth()) { Text(if (busy) "Сохраняю…" else "Зашифровать и сохранить") }

            Label("Сохранённые (расшифровывается on-device при сохранении; здесь только метаданные)")
            OutlinedButton(onClick = { reload() }, modifier = Modifier.fillMaxWidth()) {
                Text("${Glyph.ARROW_REFRESH}  Обновить список")
            }
            // The placeholder also shows before the first reload, since the list is only fetched
            // when the refresh button is pressed.
            if (lines.isEmpty()) Label("(нет записей)", small = true)
            else lines.forEach {
                Surface(color = C.SURFACE, contentColor = C.TEXT, shape = MaterialTheme.shapes.small,
                    border = androidx.compose.foundation.BorderStroke(1.dp, C.BORDER)) {
                    Box(Modifier.fillMaxWidth().padding(10.dp)) { Label(it, small = true) }
                }
            }
        }
    }
}

// Formats a byte count with a 1024-based unit, e.g. "1.5 MB"; zero and negative give "0".
private fun formatBytes(v: Long): String {
    if (v <= 0L) return "0"
    val u = arrayOf("B", "KB", "MB", "GB", "TB")
    var x = v.toDouble()
    var i = 0
    // The cap at the last unit keeps huge values in TB instead of running past the array, e.g.
    // 1536 gives "1.5 KB".
    while (x >= 1024.0 && i < u.lastIndex) {
        x /= 1024
        i++
    }
    // Uses the default locale, so some devices show a comma as the decimal separator.
    return String.format("%.1f %s", x, u[i])
}
