/*
 * UI tests of the Install tab against OpsStub. Each Preflight or Install click queues a job whose
 * log line and progress the screen follows, and a finished install is expected to appear in the
 * history as name · profile.
 */
package ru.braledex.admin

import androidx.compose.ui.test.onNodeWithText
import org.junit.Test

class InstallScreenTest : AppTest() {
    @Test
    fun presetSuggestPreflightAndTwoInstallsEndInHistory() {
        signedInAt("Install")
        click("Пресет ▾"); click("NL · NL · A")
        rule.onNodeWithText("NL-").assertExists()
        click("Предложить"); waitFor("NL-2", substring = false)
        type("IP", "198.51.100.20"); type("Пароль root", "pw")
        click("Preflight"); waitFor("preflight - @ 198.51.100.20 A"); waitFor("[100%] готово")
        click("Установить"); waitFor("install NL-2 @ 198.51.100.20 A"); waitFor("NL-2 · A")
        click("Профиль: A ▾"); click("B · Bridge, два домена")
        type("Имя ноды", "FI-7"); type("IP", "198.51.100.21"); type("Client domain", "c.example.net")
        // The stub marks profile B as needs_two_domains, and the test expects no field labelled
        // exactly Домен in that case.
        rule.onNodeWithText("Домен").assertDoesNotExist()
        click("Установить"); waitFor("install FI-7 @ 198.51.100.21 B"); waitFor("FI-7 · B")
        rule.onNodeWithText("NL-2 · A").assertExists()
    }

    @Test
    fun blankIpIsRefusedWithServerMessage() {
        signedInAt("Install")
        type("Пароль root", "pw"); click("Установить")
        // The stub rejects a blank server_ip with a 400 status and this detail, which the screen
        // is expected to show.
        waitFor("server_ip обязателен")
    }
}
