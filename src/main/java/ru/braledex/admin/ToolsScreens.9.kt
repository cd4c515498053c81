package ru.braledex.admin

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.braledex.admin.ui.PgPanel
import ru.braledex.admin.ui.pgCyan
import ru.braledex.admin.ui.pgMuted
import ru.braledex.admin.ui.pgShapePill

// Shows the ops host, URL and login hint for opening the console on another device,
// with a button that copies the URL to the clipboard.
@Composable
fun ShareTool(onBack: () -> Unit) {
    val scope = rememberCoroutineScope()
    val ctx = LocalContext.current
    // These are remembered only while the screen is in composition, so each new visit starts empty
    // and fetches again.
    var host by remember { mutableStateOf("") }
    var url by remember { mutableStateOf("") }
    var hint by remember { mutableStateOf("") }
    // Loads the values once when the screen opens; failures are ignored.
    LaunchedEffect(Unit) {
        // If the fetch fails, all three fields keep their empty defaults. The host then shows "…"
        // and url and hint render as blank text.
        runCatching {
            // Only the fetch runs on the IO dispatcher. The assignments run back on the effect's
            // own context, so Compose state is never written from a background thread.
            val d = withContext(Dispatchers.IO) { Api.shareTool() }
            host = d.optString("host"); url = d.optString("url")
            hint = d.optString("login_hint")
        }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        BackTitle("Share / другое устройство", onBack)
        PgPanel {
            Text("OPS DOMAIN", style = MaterialTheme.typography.labelSmall)
            Text(host.ifBlank { "…" }, color = pgCyan, fontSize = 22.sp,
                fontWeight = FontWeight.Bold)
            Text(url, color = pgMuted, fontSize = 13.sp, modifier = Modifier.padding(top = 6.dp))
            Text(hint, color = pgMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 8.dp))
        }
        Spacer(Modifier.height(12.dp))
        // The button is enabled before loading finishes. Tapping it early, or after a failed load,
        // puts an empty string on the clipboard.
        Button(onClick = {
            val cm = ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            cm.setPrimaryClip(ClipData.newPlainText("ops", url))
        }, modifier = Modifier.fillMaxWidth(), shape = pgShapePill,
            colors = ButtonDefaults.buttonColors(containerColor = pgCyan,
                contentColor = Color(0xFF031018))) { Text("Копировать URL") }
        Spacer(Modifier.height(8.dp))
        Text("Открой URL в браузере другого устройства (web-консоль) или поставь APK с Desktop.",
            color = pgMuted, fontSize = 13.sp)
    }
}
