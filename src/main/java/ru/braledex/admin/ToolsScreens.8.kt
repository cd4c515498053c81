package ru.braledex.admin

import android.speech.tts.TextToSpeech
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import ru.braledex.admin.ui.PgPanel
import ru.braledex.admin.ui.pgCyan
import ru.braledex.admin.ui.pgShapePill
import ru.braledex.admin.ui.pgText

// This part of the top-level functions of ToolsScreens covers the voice tool screen.
// Members it uses that are declared in other parts:
// private fun BackTitle(title: String, onBack: () -> Unit)
// private fun voiceToolLoad(scope: CoroutineScope, textState: MutableState<String>, shortState: MutableState<String>)
@Composable
fun VoiceTool(onBack: () -> Unit) {
    val ctx = LocalContext.current
    val scope = rememberCoroutineScope()
    val text = remember { mutableStateOf("") }
    val short = remember { mutableStateOf("") }
    // Holds null until the effect below runs, so an early press of "Прочитать" does nothing.
    val tts = remember { mutableStateOf<TextToSpeech?>(null) }
    DisposableEffect(Unit) {
        // The engine is declared before construction so the init callback can refer to it. The
        // Russian locale is set only when init reports SUCCESS; otherwise the engine keeps its
        // default language.
        var engine: TextToSpeech? = null
        engine = TextToSpeech(ctx) { status ->
            if (status == TextToSpeech.SUCCESS) engine?.language = Locale("ru", "RU")
        }
        tts.value = engine
        // Shutting down on dispose releases the speech engine when the screen leaves composition.
        onDispose { engine?.shutdown() }
    }
    // Runs once on first entry. The refresh button reloads into the same two states.
    LaunchedEffect(Unit) { voiceToolLoad(scope, text, short) }

    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        BackTitle("Голосовой статус", onBack)
        PgPanel {
            // A blank short status shows "…" as a placeholder.
            Text(if (short.value.isBlank()) "…" else short.value, color = pgCyan, fontWeight = FontWeight.SemiBold)
            Text(text.value, color = pgText, modifier = Modifier.padding(top = 8.dp))
        }
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // QUEUE_FLUSH drops any speech still playing and reads the current text from the
            // start.
            Button(
                onClick = { tts.value?.speak(text.value, TextToSpeech.QUEUE_FLUSH, null, "pg") },
                shape = pgShapePill,
                colors = ButtonDefaults.buttonColors(containerColor = pgCyan, contentColor = Color(0xFF031018)),
            ) { Text("Прочитать") }
            Button(
                onClick = { voiceToolLoad(scope, text, short) },
                shape = pgShapePill,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1C2734), contentColor = pgText),
            ) { Text("Обновить") }
        }
    }
}
