package ru.braledex.admin

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ru.braledex.admin.ui.pgMuted

/**
 * Each tool gets a callback that returns the hub to its menu.
 */
@Composable
fun ToolsHub(onBack: (() -> Unit)? = null) {
    // Plain remember keeps the chosen section only while this hub stays in composition, so a
    // configuration change or leaving and re-entering the hub reopens the menu.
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
            // The back button appears only when onBack is given, so an embedded hub offers no exit
            // from here.
            if (onBack != null) TextButton(onClick = onBack) { Text("← меню") }
            Text("Инструменты", style = MaterialTheme.typography.titleLarge)
            Text("жирный функционал для дороги", color = pgMuted, modifier = Modifier.padding(bottom = 14.dp))
            // Each card's key must match a branch string above; a mismatched key falls through to
            // the menu, so tapping the card seems to do nothing.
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
            // Leaves space below the last card at the scroll end.
            Spacer(Modifier.height(16.dp))
        }
    }
}
