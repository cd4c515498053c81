/*
 * Status tab tests against OpsStub's five nodes, of which NL-1, FI-1 and SE-1 are online. pick
 * taps a node by name, which opens a panel showing its address and note. Saved notes are checked
 * through OpsApi.notes, which reads the same stub the screen writes to.
 */
package ru.braledex.admin

import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Test
import ru.braledex.admin.data.OpsApi

class StatusScreenTest : AppTest() {
    private fun pick(node: String) = click(node)

    @Test
    fun pickingNodesFillsPanelWithEachAddressAndNoteAndDiagnoseShowsLog() {
        // The text 3/5 online comes from the stub's three online nodes out of five.
        signIn(); waitFor("3/5 online")
        pick("NL-1"); waitFor("NL-1 · 203.0.113.11")
        type("Заметка", "стойка 4"); click("Сохранить заметку")
        // Waits on the server rather than the screen, so the next pick starts only after the note
        // is stored.
        rule.waitUntil(20_000) { OpsApi.notes().optJSONObject("NL-1")?.optString("note") == "стойка 4" }
        pick("FI-1"); waitFor("FI-1 · 203.0.113.12")
        rule.onNodeWithText("стойка 4").assertDoesNotExist()
        pick("NL-1"); waitFor("стойка 4")
        click("Диагностика"); waitFor("diagnose NL-1 @ 203.0.113.11"); waitFor("NL-1 203.0.113.11: ssh ok, xray active")
        click("Закрыть"); rule.onNodeWithText("NL-1 · 203.0.113.11").assertDoesNotExist()
    }

    @Test
    fun favouriteAndNoteSurviveReload() {
        signIn(); waitFor("SE-1")
        pick("SE-1"); type("Заметка", "резерв"); click("Сохранить заметку")
        rule.waitUntil(20_000) { OpsApi.notes().has("SE-1") }
        click("☆")
        waitFor("★")
        click("↻"); click("Ещё"); click("Статус")
        waitFor("★"); pick("SE-1"); waitFor("резерв")
    }

    @Test
    fun ackLeavesAlertAcknowledged() {
        signIn(); waitFor("DE-1 offline")
        click("Ack"); waitFor("ack ✓")
        // The stub opens alerts for DE-1 and US-1, so acking one of them leaves exactly one open.
        rule.waitUntil(20_000) { OpsApi.alerts(openOnly = true).length() == 1 }
    }

    @Test
    fun cloneQueuesAndFollowsJobAndAStaleSessionShowsServerMessage() {
        signIn(); pick("DE-1")
        type("Новый IP для клона", "198.51.100.9"); click("Клонировать")
        waitFor("Клон → DE-2 · A"); waitFor("[100%] готово")
        // The stub does not know this token, so it answers 401 with Not authenticated.
        OpsApi.token = "stale"
        click("Клонировать"); waitFor("Not authenticated")
    }

    @Test
    fun diagnoseAllOfflineListsOnlyOfflineUntilShowAll() {
        signIn(); waitFor("NL-1")
        // Two nodes are offline, and only DE-1 has a vault password, so one is queued and one is
        // skipped.
        click("Diagnose all offline"); waitFor("offline 2 · queue 1 · skip 1")
        rule.onNodeWithText("NL-1").assertDoesNotExist()
        rule.onNodeWithText("US-1").assertExists()
        click("Показать все"); waitFor("NL-1", substring = false)
        waitFor("offline: DE-1, US-1 · hot: NL-1 14"); waitFor("Vault: DE-1 root")
    }
}
