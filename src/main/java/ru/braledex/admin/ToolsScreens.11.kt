package ru.braledex.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.braledex.admin.ui.pgAmber
import ru.braledex.admin.ui.pgMuted
import ru.braledex.admin.ui.pgShapePill

// Offline diagnose screen: a title, a status text and a button that starts the diagnose queue.
@Composable
fun OfflineDiagnoseTool(onBack: () -> Unit) {
    // This scope belongs to the composition, so leaving the screen cancels any run still in
    // progress.
    val scope = rememberCoroutineScope()
    // This stays on screen until the run replaces it through its message callback.
    var msg by remember { mutableStateOf("Запустит diagnose для всех offline нод, у которых пароль есть в Vault.") }
    var busy by remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        BackTitle("Offline diagnose all", onBack)
        Text(msg, fontSize = 13.sp, color = pgMuted)
        Spacer(Modifier.height(12.dp))
        // busy is set before launching so a second tap cannot start a parallel run. Only the run's
        // own callback clears it, so the button stays disabled until offlineDiagnoseRun reports
        // busy = false.
        Button(onClick = { busy = true; scope.launch { offlineDiagnoseRun({ msg = it }, { busy = it }) } }, modifier = Modifier.fillMaxWidth(), enabled = !busy,
            shape = pgShapePill,
            colors = ButtonDefaults.buttonColors(containerColor = pgAmber, contentColor = Color(0xFF1A1200))) {
            Text(if (busy) "…" else "Запустить очередь", fontWeight = FontWeight.Bold)
        }
    }
}
