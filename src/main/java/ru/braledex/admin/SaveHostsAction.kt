/*
 * Builds SSH host configs for the bot and the panel from the form state and saves both through one
 * IO-bound call, inside a coroutine on the given scope. Any exception puts its message in msg and
 * leaves the password fields as they were.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject
import ru.braledex.admin.data.OpsApi

internal class SaveHostsAction(
    private val scope: CoroutineScope,
    private val botHost: MutableState<String>,
    private val botPass: MutableState<String>,
    private val panelHost: MutableState<String>,
    private val panelPass: MutableState<String>,
    private val msg: MutableState<String?>,
) : Function0<Unit> {
    override operator fun invoke() {
        scope.launch {
            try {
                // User root and port 22 are fixed; only the host comes from input, trimmed.
                val bot = JSONObject().put("host", botHost.value.trim()).put("ssh_user", "root").put("ssh_port", 22)
                    .put("paths", JSONArray(listOf("bot.py", "data"))).put("workdir", "/root")
                    .put("restart_cmd", "supervisorctl restart bot || true")
                // Passwords are sent only when entered, so a blank field keeps the stored one
                if (botPass.value.isNotBlank()) bot.put("password", botPass.value)
                // Same shape as the bot entry, but with the panel's own paths, workdir and restart
                // command.
                val panel = JSONObject().put("host", panelHost.value.trim()).put("ssh_user", "root").put("ssh_port", 22)
                    .put("paths", JSONArray(listOf("/opt/remnawave"))).put("workdir", "/")
                    .put("restart_cmd", "cd /opt/remnawave && docker compose restart || true")
                if (panelPass.value.isNotBlank()) panel.put("password", panelPass.value)
                withContext(Dispatchers.IO) { OpsApi.saveInfraHosts(bot, panel) }
                msg.value = "Хосты сохранены"
                // Passwords are cleared only after a successful save, so a failure keeps them for
                // a retry.
                botPass.value = ""
                panelPass.value = ""
            } catch (e: Exception) { msg.value = e.message }
        }
    }
}
