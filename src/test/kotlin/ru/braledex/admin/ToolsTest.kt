/*
 * Tests of each card under Ещё → Инструменты, opened through openTool. The expected texts follow
 * from OpsStub's fixed data: five nodes, two alerts and one vault entry for DE-1. Several checks
 * read results back through OpsApi, the system clipboard or Robolectric's TextToSpeech shadow.
 */
package ru.braledex.admin

import android.content.ClipboardManager
import android.content.Context
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowTextToSpeech
import ru.braledex.admin.data.OpsApi

class ToolsTest : AppTest() {
    @Test
    fun cloneSearchFillsNameThenClonesAndUnknownSourceShowsDetail() {
        openTool("Клон ноды")
        type("IP / имя источника", "XX-9"); click("Найти")
        // The stub's findNode matches by name or address and answers 404 with this detail when
        // nothing matches.
        waitFor("Нода 'XX-9' не найдена")
        type("IP / имя источника", "203.0.113.11"); type("Новый IP", "198.51.100.7"); click("Найти")
        // The source NL-1 has country NL, and NL-1 is already taken, so the first free suggested
        // name is NL-2.
        waitFor("Источник: NL-1 @ 203.0.113.11"); waitFor("→ NL-2 · A · NL")
        rule.onNodeWithText("NL-2").assertExists()
        click("Клонировать")
        waitFor("В очереди job"); waitFor("клон с NL-1")
    }

    @Test
    fun batchDryRunListsRowsAndApplyQueuesJobs() {
        openTool("CSV batch")
        click("Dry-run"); waitFor("строк: 2"); waitFor("FI-batch1")
        click("Применить batch"); waitFor(": 2 jobs в очередь. Смотри Jobs.")
        // Each test gets a fresh stub with no jobs, so exactly the two batch jobs exist.
        assertEquals(2, OpsApi.jobs().length())
    }

    @Test
    fun latencyListsEachNodeAndReloads() {
        openTool("Latency")
        waitFor("ok 3 / fail 2 · panel 3/5")
        // Offline nodes have no ping_ms in the stub, and the screen is expected to show that as
        // timeout.
        waitFor("● NL-1 NL 203.0.113.11 · 38 ms"); waitFor("○ DE-1 DE 203.0.113.13 · timeout ms")
        rule.onNodeWithContentDescription("↻ refresh").performClick()
        waitFor("● SE-1 SE 203.0.113.15 · 44 ms")
    }

    @Test
    fun trafficShowsTopsAndCountriesThroughFormatBytes() {
        openTool("Трафик / топ")
        // NL-1's 52,000,000,000 bytes shows as 48.4 GB because the division is by 1024^3: 52e9 /
        // 1,073,741,824 ≈ 48.43.
        waitFor("online 3/5"); waitFor("1. NL-1 · 48.4 GB · users 14"); waitFor("1. NL-1 · 14 online"); waitFor("DE: 0/1 · users 0")
    }

    @Test
    fun voiceShowsStatusAndReadsItAloud() {
        openTool("Голос")
        val text = "Онлайн 3 нод из 5. Недоступны: DE-1, US-1."
        waitFor("3/5 online"); waitFor(text)
        click("Прочитать")
        // Checks the text that was last handed to the app's TextToSpeech instance.
        assertEquals(text, shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).lastSpokenText)
    }

    @Test
    fun shareShowsUrlAndCopiesIt() {
        openTool("Share / QR")
        waitFor("${stub.baseUrl}/"); waitFor("логин: admin")
        click("Копировать URL")
        val cm = ApplicationProvider.getApplicationContext<Context>().getSystemService(ClipboardManager::class.java)
        // The stub's share url is its baseUrl followed by a slash.
        assertEquals("${stub.baseUrl}/", cm!!.primaryClip!!.getItemAt(0).text)
    }

    @Test
    fun vaultSavesClearsPasswordReloadsAndShowsRefusal() {
        openTool("VPS Vault")
        waitFor("DE-1 root: 203.0.113.13")
        type("Название (например Example SSH)", "US-1 root"); type("Хост (ip/домен)", "203.0.113.14"); type("Пароль (или ключ)", "pw1")
        click("Сохранить"); waitFor("Сохранено"); waitFor("US-1 root: 203.0.113.14")
        // The saved password must not appear in masked form in the list.
        rule.onNodeWithText("•••").assertDoesNotExist()
        // Index 1 is the new US-1 entry, which is appended after DE-1.
        assertEquals(true, OpsApi.vault().getJSONObject(1).getBoolean("has_password"))
        OpsApi.token = "stale"
        click("Сохранить"); waitFor("Not authenticated")
    }

    @Test
    fun offlineDiagnoseAllQueuesThoseWithVaultPasswords() {
        openTool("Offline diagnose all")
        // DE-1 and US-1 are offline, but only DE-1's address has a vault password.
        click("Запустить очередь"); waitFor("offline 2 · queued 1 · skipped 1"); waitFor("без пароля в vault: US-1")
    }

    @Test
    fun worstPingListsWorstAndBestAndReloadsRaw() {
        openTool("Худший ping")
        // Nodes without a ping sort as Int.MAX_VALUE, so DE-1 and US-1 lead the worst list. SE-1
        // at 44 ms is among the best.
        waitFor("probed 5"); waitFor("DE-1 203.0.113.13 · timeout ms"); waitFor("SE-1 · 44 ms")
        // The fix button is expected to show the raw JSON of a reload, with probed set to 5.
        click("Исправить худшее"); waitFor("\"probed\":5")
    }

    @Test
    fun quickSnapshotShowsVoiceOfflineAndHotUsers() {
        openTool("Quick snapshot")
        // hot lists only the nodes with users online, and NL-1 has 14 of them.
        waitFor("offline: DE-1 US-1"); waitFor("NL-1 users=14"); waitFor("Онлайн 3 нод из 5.")
        click("< К инструментам"); waitFor("Инструменты")
    }
}
