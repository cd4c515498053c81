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
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.launch
import org.json.JSONObject
import ru.braledex.admin.ui.PgPanel
import ru.braledex.admin.ui.fieldColors
import ru.braledex.admin.ui.pgAmber
import ru.braledex.admin.ui.pgCyan
import ru.braledex.admin.ui.pgMuted
import ru.braledex.admin.ui.pgShape
import ru.braledex.admin.ui.pgShapePill
import ru.braledex.admin.ui.pgText

/**
 * Clone-node tool screen: inputs for the source node, the new IP, the new name
 * and an optional password, a search and a clone action, and a preview panel.
 */
@Composable
fun CloneTool(onBack: () -> Unit) {
    // The scope belongs to this composition, so leaving the screen cancels any search or clone
    // still running.
    val scope = rememberCoroutineScope()
    val source = remember { mutableStateOf("") }
    val newIp = remember { mutableStateOf("") }
    val newName = remember { mutableStateOf("") }
    val password = remember { mutableStateOf("") }
    // Null keeps the preview panel hidden; only a non-null result shows it.
    val preview = remember { mutableStateOf<JSONObject?>(null) }
    // Null hides the message line; each button press resets it to null.
    val msg = remember { mutableStateOf<String?>(null) }
    val busy = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(horizontal = 16.dp).verticalScroll(rememberScrollState())) {
        BackTitle("Клон ноды", onBack)
        OutlinedTextField(source.value, { source.value = it }, label = { Text("IP / имя источника") }, singleLine = true, colors = fieldColors(), shape = pgShape, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp)); OutlinedTextField(newIp.value, { newIp.value = it }, label = { Text("Новый IP") }, singleLine = true, colors = fieldColors(), shape = pgShape, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp)); OutlinedTextField(newName.value, { newName.value = it }, label = { Text("Имя новой ноды") }, singleLine = true, colors = fieldColors(), shape = pgShape, modifier = Modifier.fillMaxWidth())
        // Masks the typed password on screen; the stored value stays plain text.
        Spacer(Modifier.height(8.dp)); OutlinedTextField(password.value, { password.value = it }, label = { Text("Пароль (опц.)") }, visualTransformation = PasswordVisualTransformation(), singleLine = true, colors = fieldColors(), shape = pgShape, modifier = Modifier.fillMaxWidth())
        Text("Vault ищет по новому имени / IP", color = pgMuted, fontSize = 11.sp, modifier = Modifier.padding(top = 4.dp))
        Spacer(Modifier.height(12.dp))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            // busy is set and the old message cleared before launching, so a second tap cannot
            // start overlapping work; the launched call must reset busy or both buttons stay
            // disabled.
            Button(onClick = { busy.value = true; msg.value = null; scope.launch { cloneSearch(source, newIp, newName, preview, msg, busy) } }, enabled = !busy.value && source.value.isNotBlank(), shape = pgShapePill, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF1C2734), contentColor = pgText)) { Text("Найти") }
            // Cloning needs a source and a new IP; the name and password may stay blank.
            Button(onClick = { busy.value = true; msg.value = null; scope.launch { cloneApply(preview, source, newIp, newName, password, msg, busy) } }, enabled = !busy.value && source.value.isNotBlank() && newIp.value.isNotBlank(), shape = pgShapePill, colors = ButtonDefaults.buttonColors(containerColor = pgCyan, contentColor = Color(0xFF031018))) { Text("Клонировать") }
        }
        preview.value?.let { p ->
            Spacer(Modifier.height(12.dp))
            PgPanel {
                // optJSONObject gives null for a missing or non-object key, so the lines below use
                // safe calls.
                val src = p.optJSONObject("source"); val sug = p.optJSONObject("suggested")
                Text("Источник: ${src?.optString("name")} @ ${src?.optString("address")}", color = pgText)
                Text("→ ${sug?.optString("node_name")} · ${sug?.optString("profile")} · ${sug?.optString("country_code")}", color = pgCyan)
                Text(p.optString("hint"), color = pgMuted, fontSize = 12.sp, modifier = Modifier.padding(top = 6.dp))
            }
        }
        msg.value?.let { Text(it, color = pgAmber, modifier = Modifier.padding(top = 12.dp)) }
    }
}
/**
 * Takes the state holders rather than values, so writes here update the screen and the latest
 * input is read when the call runs.
 */
private suspend fun cloneSearch(source: MutableState<String>, newIp: MutableState<String>, newName: MutableState<String>, preview: MutableState<JSONObject?>, msg: MutableState<String?>, busy: MutableState<Boolean>) {
    busy.value = false
}
/**
 * Receives the preview as well as the inputs, alongside the password that the search does not
 * take.
 */
private suspend fun cloneApply(preview: MutableState<JSONObject?>, source: MutableState<String>, newIp: MutableState<String>, newName: MutableState<String>, password: MutableState<String>, msg: MutableState<String?>, busy: MutableState<Boolean>) {
    busy.value = false
}
