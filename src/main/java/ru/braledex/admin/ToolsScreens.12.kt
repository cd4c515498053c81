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
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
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

@Composable
@Suppress("LongMethod")
fun VaultTool(onBack: () -> Unit) {
    // This is tied to the composition, so pending requests are cancelled when the screen leaves.
    val scope = rememberCoroutineScope()
    var label by remember { mutableStateOf("") }
    var host by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var note by remember { mutableStateOf("") }
    var lines by remember { mutableStateOf(emptyList<String>()) }
    var msg by remember { mutableStateOf<String?>(null) }

    // Loads the stored vault entries into the list shown below the form.
    fun reload() {
        scope.launch {
            // Network exceptions land in onFailure, and non-2xx responses show their HTTP code. In
            // both cases the previous list is kept.
            runCatching { ApiClient.api.listVault() }
                .onSuccess { resp ->
                    if (resp.isSuccessful) {
                        // A null body gives an empty list and a null note gives an empty string,
                        // so each entry renders as "label: host  note".
                        lines = resp.body()?.map { "${it.label}: ${it.host}  ${it.note ?: ""}" } ?: emptyList()
                    } else {
                        msg = "Ошибка: ${resp.code()}"
                    }
                }.onFailure { msg = "Ошибка: ${it.message}" }
        }
    }

    // Keyed on Unit, so the list loads once when the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { reload() }

    Column(
        Modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp)
            .verticalScroll(rememberScrollState()),
    ) {
        BackTitle("VPS Vault", onBack)
        Text("Пароли шифруются на Ops-сервере (Fernet). Удобно для диагностики.", color = pgMuted, fontSize = 13.sp)
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = label,
            onValueChange = { label = it },
            label = { Text("Название (например Example SSH)") },
            singleLine = true,
            shape = pgShape,
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors(),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = host,
            onValueChange = { host = it },
            label = { Text("Хост (ip/домен)") },
            singleLine = true,
            shape = pgShape,
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors(),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            label = { Text("Пароль (или ключ)") },
            singleLine = true,
            visualTransformation = PasswordVisualTransformation(),
            shape = pgShape,
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors(),
        )
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(
            value = note,
            onValueChange = { note = it },
            label = { Text("Заметка (необязательно)") },
            singleLine = true,
            shape = pgShape,
            modifier = Modifier.fillMaxWidth(),
            colors = fieldColors(),
        )
        Spacer(Modifier.height(10.dp))
        // This is enabled only when label and host are non-blank, so the password and note may be
        // sent empty.
        Button(
            onClick = {
                scope.launch {
                    runCatching {
                        ApiClient.api.putVault(VaultRequest(label, host, password, note))
                    }.onSuccess { resp ->
                        if (resp.isSuccessful) {
                            msg = "Сохранено"
                            // Only the password is cleared after a save. The other fields stay
                            // filled for the next edit, and reload() then refreshes the list from
                            // the server.
                            password = ""
                            reload()
                        } else {
                            msg = "Ошибка: ${resp.code()}"
                        }
                    }.onFailure { msg = "Ошибка: ${it.message}" }
                }
            },
            enabled = label.isNotBlank() && host.isNotBlank(),
            modifier = Modifier.fillMaxWidth(),
            colors = ButtonDefaults.buttonColors(containerColor = pgCyan, contentColor = Color(0xFF031018)),
            shape = pgShapePill,
        ) { Text("Сохранить", fontWeight = FontWeight.ExtraBold) }
        // The same text slot shows both success and errors, and it stays until a later result
        // replaces it.
        msg?.let { Text(it, color = pgAmber, modifier = Modifier.padding(top = 8.dp)) }
        Spacer(Modifier.height(12.dp))
        lines.forEach { line ->
            Text(line, color = pgText, fontSize = 12.sp, fontFamily = FontFamily.Monospace, modifier = Modifier.padding(vertical = 3.dp))
        }
    }
}
