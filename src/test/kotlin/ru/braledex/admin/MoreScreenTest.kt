/*
 * Tests of the Ещё tab settings: PIN lock, fingerprint unlock, idle lock and infra hosts. Saved
 * PIN and idle values are checked directly in the app's preferences. A lock is tested either by
 * recreating the activity, or by moving it to CREATED and back while Robolectric's clock advances.
 * Hosts are checked both on the screen and straight through OpsApi.
 */
package ru.braledex.admin

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.test.onNodeWithText
import androidx.lifecycle.Lifecycle
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowSystemClock
import ru.braledex.admin.data.OpsApi

class MoreScreenTest : AppTest() {
    private fun setPin(pin: String) { type("PIN (пусто — выключить)", pin); click("Сохранить PIN") }

    @Test
    fun pinLocksNextStartWrongIsRefusedRightOpensAndClearingUnlocks() {
        signedInAt("Ещё")
        setPin("12a34"); waitFor("PIN сохранён")
        // Entering 12a34 stores the hash of 1234, so the field is expected to keep only the
        // digits.
        assertEquals(sha256("1234"), prefs.getString("pin_hash", null))
        rule.activityRule.scenario.recreate()
        type("PIN", "0000"); click("Открыть"); waitFor("Неверный PIN")
        type("PIN", "1234"); click("Открыть"); waitFor("Статус")
        // An empty PIN turns the lock off, so the next recreate goes straight to Статус without
        // the Открыть button.
        click("Ещё"); setPin(""); waitFor("PIN выключен")
        rule.activityRule.scenario.recreate()
        waitFor("Статус"); rule.onNodeWithText("Открыть").assertDoesNotExist()
    }

    @Test
    fun fingerprintUnlocks() {
        // Seeds a PIN hash directly, so the recreated activity starts with a PIN set.
        prefs.edit().putString("pin_hash", sha256("1")).commit()
        rule.activityRule.scenario.recreate()
        signIn(); click("Отпечаток пальца")
        // The prompt's callback writes state from a plain Handler; under Robolectric the snapshot's
        // apply notifications are sent here so that the test after the first one sees the change.
        rule.runOnUiThread {
            ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
            ShadowLooper.idleMainLooper()
            Snapshot.sendApplyNotifications()
        }
        waitFor("Статус")
    }

    @Test
    fun idleLockAfterTheSavedMinutesAway() {
        signedInAt("Ещё")
        // The input 2x is expected to be saved as 2 minutes.
        setPin("42"); type("Блокировка после, мин", "2x"); click("Сохранить idle"); waitFor("Idle сохранён")
        assertEquals(2, prefs.getInt("idle_min", 0))
        val scenario = rule.activityRule.scenario
        // 90 seconds away is under the 2-minute limit, so no lock screen is expected.
        scenario.moveToState(Lifecycle.State.CREATED); ShadowSystemClock.advanceBy(Duration.ofSeconds(90)); scenario.moveToState(Lifecycle.State.RESUMED)
        rule.onNodeWithText("Открыть").assertDoesNotExist()
        // Three more minutes brings the time away to 4.5 minutes, past the limit, so the PIN
        // prompt must appear.
        scenario.moveToState(Lifecycle.State.CREATED); ShadowSystemClock.advanceBy(Duration.ofMinutes(3)); scenario.moveToState(Lifecycle.State.RESUMED)
        waitFor("Введите PIN")
    }

    @Test
    fun hostsSaveAndComeBackWithoutPasswordsAndTelegramTest() {
        signedInAt("Ещё")
        type("Bot host", "bot.example.net"); type("Bot пароль", "bp"); type("Panel host", "panel.example.net")
        click("Сохранить хосты"); waitFor("Хосты сохранены")
        // Only bot was given a password. The stub keeps passwords to itself and returns only the
        // has_password flag for each host.
        assertEquals(true, OpsApi.infraHosts().getJSONObject("bot").getBoolean("has_password"))
        assertFalse(OpsApi.infraHosts().getJSONObject("panel").getBoolean("has_password"))
        click("Статус"); click("Ещё")
        waitFor("bot.example.net"); waitFor("panel.example.net")
        // After reopening, the form must not show masked password dots.
        rule.onNodeWithText("••", substring = true).assertDoesNotExist()
        click("Telegram test"); waitFor("Telegram test OK")
    }
}
