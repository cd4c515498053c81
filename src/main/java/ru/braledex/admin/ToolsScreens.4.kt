package ru.braledex.admin

import androidx.compose.foundation.layout.Arrangement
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
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import ru.braledex.admin.ui.fieldColors
import ru.braledex.admin.ui.pgAmber
import ru.braledex.admin.ui.pgCyan
import ru.braledex.admin.ui.pgMuted
import ru.braledex.admin.ui.pgShape
import ru.braledex.admin.ui.pgShapePill
import ru.braledex.admin.ui.pgText

// Batch tool screen: a CSV input field, the action buttons and the preview and message text.
@Composable
internal fun BatchTool(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    // Seed text shows the expected column order. The "#" line is the format hint, and the optional
    // fifth column is the profile. Held with remember only, so edits are lost when the activity is
    // recreated.
    var csv by remember {
        mutableStateOf(
            "# name,country,ip,password[,profile]\n" +
                "NL-batch1,NL,1.2.3.4,SECRET\n" +
                "FI-batch1,FI,5.6.7.8,SECRET,tcp-reality\n"
        )
    }
    var preview by remember { mutableStateOf<String?>(null) }
    var msg by remember { mutableStateOf<String?>(null) }
    // Shared by both buttons, so a dry-run and an apply can never run at the same time. Each click
    // sets it before launching, so a second tap is blocked at once.
    var busy by remember { mutableStateOf(false) }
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
                        // The callbacks are the only way the coroutine updates the screen, and
                        // they are also how busy gets cleared.
                        runBatch(csv, { preview = it }, { msg = it }, { busy = it })
                    }
                },
                shape = pgShapePill,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1C2734), contentColor = pgText),
            ) { Text("Dry-run") }
            // The apply path gets no preview setter, so an earlier dry-run preview stays on
            // screen.
            Button(
                enabled = !busy,
                onClick = {
                    busy = true
                    scope.launch { runBatchAction(csv, { msg = it }, { busy = it }) }
                },
                shape = pgShapePill,
                colors = ButtonDefaults.buttonColors(containerColor = pgCyan, contentColor = Color(0xFF031018)),
            ) { Text("Применить batch") }
        }
        // A null preview or message hides its text entirely.
        preview?.let {
            Spacer(Modifier.height(12.dp))
            Text(it, color = pgMuted, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
        }
        msg?.let { Text(it, modifier = Modifier.padding(top = 12.dp), color = pgAmber) }
    }
}
