/*
 * Stores the PIN and the idle lock minutes in preferences, edits the bot and panel hosts on the
 * Ops server, sends a Telegram test and signs out. A flag replaces the whole screen with the tools
 * hub. FormField, the shared text field of these and the other forms, is defined here as well.
 */
package ru.braledex.admin

import android.content.SharedPreferences
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ru.braledex.admin.ui.PgAmber
import ru.braledex.admin.ui.PgMuted
import ru.braledex.admin.ui.PgPanel
import ru.braledex.admin.ui.PgShape
import ru.braledex.admin.ui.PgText
import ru.braledex.admin.ui.fieldColors

/** The More tab: the tools menu, PIN and idle lock, infra hosts, the Telegram test and sign out. */
@Composable
fun MoreScreen(prefs: SharedPreferences, onSignOut: () -> Unit) {
    var tools by remember { mutableStateOf(false) }
    // The early return removes the calls below from composition, so their remembered states are
    // dropped while the hub is open. On return the fields reset and the hosts are fetched again.
    if (tools) return ToolsHub { tools = false }
    val scope = rememberCoroutineScope()
    val pin = remember { mutableStateOf("") }
    // Shows the stored idle_min, or 15 when it is unset, the same default that MainActivity uses.
    val idle = remember { mutableStateOf(prefs.getInt("idle_min", 15).toString()) }
    val botHost = remember { mutableStateOf("") }
    val botPass = remember { mutableStateOf("") }
    val panelHost = remember { mutableStateOf("") }
    val panelPass = remember { mutableStateOf("") }
    val msg = remember { mutableStateOf<String?>(null) }
    // Only the hosts are read back, so both password fields always start empty.
    LaunchedEffect(Unit) {
        runCatching {
            val h = withContext(Dispatchers.IO) { fetchInfraHosts() }
            // A missing bot or panel object, or a missing host key, leaves that field empty.
            botHost.value = h.optJSONObject("bot")?.optString("host").orEmpty()
            panelHost.value = h.optJSONObject("panel")?.optString("host").orEmpty()
        }.onFailure { msg.value = it.message }
    }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        Text("Ещё", style = MaterialTheme.typography.titleLarge, modifier = Modifier.padding(vertical = 10.dp))
        PgPanel(modifier = Modifier.padding(bottom = 10.dp).clickable { tools = true }) {
            Text("Инструменты", color = PgText, fontWeight = FontWeight.SemiBold)
            Text("клон, batch, latency, трафик, vault…", color = PgMuted)
        }
        // One line shared by host loading errors and by the actions below that receive msg.
        msg.value?.let { Text(it, color = PgAmber, modifier = Modifier.padding(bottom = 10.dp)) }
        PgPanel(modifier = Modifier.padding(bottom = 10.dp)) {
            // Input goes through PinDigitsFilter in place of the plain setter. PinSaveAction
            // receives prefs, the entry and msg.
            FormField("PIN (пусто — выключить)", pin, PinDigitsFilter(pin), secret = true, digits = true)
            TextButton(onClick = PinSaveAction(prefs, pin, msg)) { Text("Сохранить PIN") }
            FormField("Блокировка после, мин", idle, IdleDigitsFilter(idle), digits = true)
            TextButton(onClick = IdleSaveAction(prefs, idle, msg)) { Text("Сохранить idle") }
        }
        PgPanel(modifier = Modifier.padding(bottom = 10.dp)) {
            Text("Infra hosts", color = PgText, fontWeight = FontWeight.SemiBold)
            // Each host and password field gets its own change handler in place of FormField's
            // default setter.
            FormField("Bot host", botHost, BotHostChange(botHost))
            FormField("Bot пароль", botPass, BotPassChange(botPass), secret = true)
            FormField("Panel host", panelHost, PanelHostChange(panelHost))
            FormField("Panel пароль", panelPass, PanelPassChange(panelPass), secret = true)
            // Receives both hosts and both passwords plus msg, and runs in this screen's scope.
            TextButton(onClick = SaveHostsAction(scope, botHost, botPass, panelHost, panelPass, msg)) { Text("Сохранить хосты") }
        }
        TextButton(onClick = { scope.launch { runTelegramTest(msg) } }) { Text("Telegram test") }
        // Calls the activity's sign-out handler directly, with no confirmation step.
        TextButton(onClick = onSignOut) { Text("Выйти") }
        Spacer(Modifier.height(16.dp))
    }
}

/** A labelled one-line field of the settings and install forms. */
@Composable
internal fun FormField(label: String, state: MutableState<String>, onChange: (String) -> Unit = { state.value = it }, secret: Boolean = false, digits: Boolean = false) {
    OutlinedTextField(state.value, onChange, label = { Text(label) }, singleLine = true, colors = fieldColors(), shape = PgShape,
        visualTransformation = if (secret) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = if (digits) KeyboardOptions(keyboardType = KeyboardType.Number) else KeyboardOptions.Default,
        modifier = Modifier.fillMaxWidth().padding(bottom = 6.dp))
}
