/*
 * Shows the backup operations reported by the Ops server, each with a button that starts it, and
 * lists the backup files below them. The local load() fetches both lists on the IO dispatcher. It
 * runs once on first composition and again after each started job finishes. A started job is
 * followed with pollJob, whose stage updates write to the same message line that shows load
 * errors.
 */
package ru.braledex.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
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
import ru.braledex.admin.ui.PgMuted
import ru.braledex.admin.ui.PgPanel
import ru.braledex.admin.ui.PgText

/** The Backup tab: the backup operations, each with a run, and the backup files. */
@Composable
fun BackupScreen() {
    val scope = rememberCoroutineScope()
    val ops = remember { mutableStateOf(JSONArray()) }
    val files = remember { mutableStateOf(JSONArray()) }
    val msg = remember { mutableStateOf<String?>(null) }
    fun load() {
        scope.launch {
            runCatching {
                // Operations are fetched before files inside one runCatching, so a failure on the
                // first call skips the second and only the error text changes. A later successful
                // load leaves msg as it was.
                ops.value = withContext(Dispatchers.IO) { OpsApi.backupOps() }
                files.value = withContext(Dispatchers.IO) { OpsApi.backupFiles() }
            }.onFailure { msg.value = it.message }
        }
    }
    // Keyed on Unit, so it runs each time the tab enters composition, not on every recomposition.
    LaunchedEffect(Unit) { load() }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        Text("Бэкап", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(vertical = 10.dp))
        msg.value?.let { Text(it, color = PgAmber) }
        for (op in ops.value.objects()) {
            PgPanel(modifier = Modifier.padding(vertical = 4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Column(Modifier.weight(1f)) {
                        Text(op.optString("title"), color = PgText, fontWeight = FontWeight.SemiBold)
                        Text(op.optString("description"), color = PgMuted, fontSize = 12.sp)
                    }
                    TextButton(onClick = {
                        scope.launch {
                            try {
                                val id = withContext(Dispatchers.IO) { OpsApi.runBackup(op.optString("id")) }
                                // Only the stage is used from each update: for job id 17 at stage
                                // "dump" the line reads "job 17 · dump". pollJob returns once the
                                // status is neither queued nor running.
                                pollJob(id) { _: JSONObject, _: Float, stage: String, _: String -> msg.value = "job $id · $stage" }
                                // Reloads both lists so that files made by the finished job
                                // appear.
                                load()
                            } catch (e: Exception) { msg.value = e.message }
                        }
                    }) { Text("Запустить") }
                }
            }
        }
        Text("Файлы", style = MaterialTheme.typography.titleMedium, modifier = Modifier.padding(top = 12.dp))
        // objects() throws if an element is not a JSON object, and this happens during
        // composition, outside load's runCatching.
        for (f in files.value.objects()) {
            Text("${f.optString("name")} · ${formatBytes(f.optLong("size"))}", color = PgText, fontSize = 13.sp, modifier = Modifier.padding(vertical = 3.dp))
        }
    }
}
