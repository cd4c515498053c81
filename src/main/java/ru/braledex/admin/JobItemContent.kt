/*
 * Renders one job of a lazy list from its JSON: a clickable panel with kind and profile, status,
 * an optional progress bar with stage text, and a Cancel button for unfinished jobs. Each instance
 * holds the items, a coroutine scope, the selected-job state and the jobs-list state. A click
 * passes scope, job and selected state to JobSelectAction. Cancel calls OpsApi.cancelJob and then
 * hands scope and jobs state to loadJobs.
 */
package ru.braledex.admin

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONObject
import ru.braledex.admin.data.OpsApi
import ru.braledex.admin.ui.PgPanel
import ru.braledex.admin.ui.PgAmber as pgAmber
import ru.braledex.admin.ui.PgCyan as pgCyan
import ru.braledex.admin.ui.PgLine as pgLine
import ru.braledex.admin.ui.PgMuted as pgMuted
import ru.braledex.admin.ui.PgText as pgText

class JobItemContent(
    private val items: List<JSONObject>,
    private val scope: CoroutineScope,
    private val selected: MutableState<JSONObject?>,
    private val jobs: MutableState<List<JSONObject>>
) {
    @Composable
    operator fun invoke(itemScope: LazyItemScope, index: Int) {
        // The index must lie within items, or this lookup throws.
        val j = items[index]
        val prog = j.optJSONObject("progress")
        // Percent is scaled to 0..1 for the indicator; a missing progress object or percent gives
        // 0, e.g. 45 becomes 0.45.
        val pct = (prog?.optInt("percent") ?: 0) / 100f
        // A missing status reads as an empty string, so the job shows no status text and no Cancel
        // button.
        val st = j.optString("status")
        PgPanel(modifier = Modifier.clickable(onClick = JobSelectAction(scope, j, selected)),
            content = {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    // Weight 1 lets the title take the spare width and keeps the status at the
                    // right edge; missing kind or profile become empty strings.
                    Text(modifier = Modifier.weight(1.0f), text = (j.optString("kind") + " ") + j.optString("profile"), color = pgText, fontWeight = FontWeight.SemiBold)
                    Text(text = st, color = pgAmber, fontSize = 12.sp) }

                if (pct > 0.0f) {
                    Spacer(Modifier.height(8.dp))
                    LinearProgressIndicator(progress = { pct }, modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(4.dp)), color = pgCyan, trackColor = pgLine)
                    Text(text = prog?.optString("stage") ?: "", color = pgMuted, fontSize = 11.sp) }

                // Only jobs that have not finished yet can be cancelled; the list is reloaded afterwards
                if (st == "queued" || st == "running") {
                    TextButton(onClick = {
                        scope.launch {
                            // Runs on Dispatchers.IO. A failed cancel is ignored; the list reload
                            // below starts only after cancelJob returns or fails.
                            runCatching { withContext(Dispatchers.IO) { OpsApi.cancelJob(j.getString("id")) } }
                            // This also runs when getString throws for a job without an id, since
                            // runCatching swallows that too.
                            loadJobs(scope, jobs) }
                    }, content = { Text("Cancel") }) }
            })
    }
}
