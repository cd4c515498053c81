/*
 * Lists jobs from the Ops server, shows the details of a tapped job above the list, and offers a
 * reload and a cancel of the queue. Loading is done by loadJobs, which gets the screen's scope and
 * the jobs state. Each row gets the same jobs state and the selection state.
 */
package ru.braledex.admin

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.braledex.admin.ui.PgMuted
import ru.braledex.admin.ui.PgPanel
import ru.braledex.admin.ui.PgText

/** The Jobs tab: the job list, the tapped job's details, reload and cancel of all queued jobs. */
@Composable
fun JobsScreen() {
    val scope = rememberCoroutineScope()
    val jobs = remember { mutableStateOf<List<JSONObject>>(emptyList()) }
    val selected = remember { mutableStateOf<JSONObject?>(null) }
    // Runs once each time the tab enters composition, so switching away and back loads the list
    // again.
    LaunchedEffect(Unit) { loadJobs(scope, jobs) }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Jobs", style = MaterialTheme.typography.titleLarge, modifier = Modifier.weight(1f))
            TextButton(onClick = { loadJobs(scope, jobs) }) { Text("↻") }
            TextButton(onClick = { scope.launch { reloadJobsAfterCancel(scope, jobs) } }) { Text("Отменить очередь") }
        }
        selected.value?.let { d ->
            PgPanel(modifier = Modifier.padding(bottom = 8.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text("${d.optString("kind")} ${d.optString("profile")} · ${d.optString("status")}", color = PgText, fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f))
                    TextButton(onClick = { selected.value = null }) { Text("Закрыть") }
                }
                // A job with no progress object, or with no stage in it, shows an empty line.
                Text(d.optJSONObject("progress")?.optString("stage").orEmpty(), color = PgMuted, fontSize = 12.sp)
                Text(d.optString("log"), color = PgText, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            }
        }
        // Read once into a local so that the count, the keys and the content types all use the
        // same list.
        val items = jobs.value
        LazyColumn(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // Lazy list keys must be unique, and two jobs with the same key throw at runtime.
            // Stable keys let rows keep their state when a reload changes the order.
            items(items.size, key = ItemKeyAt(JobIdExtractor, items), contentType = ContentTypeAt(NullItemKey, items)) { index ->
                JobItemContent(items, scope, selected, jobs)(this, index)
            }
        }
    }
}
