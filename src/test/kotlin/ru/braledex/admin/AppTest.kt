/*
 * Base class for the Compose UI tests. Its rule chain starts an OpsStub HTTP server on a loopback
 * port, clears the OpsApi session and writes the server's URL into the app's preferences. Only
 * after that does the compose rule launch MainActivity, and the server is stopped after each test.
 * Subclasses drive the screens through text-based helpers that wait up to 20 seconds for a node
 * before acting.
 */
package ru.braledex.admin

import android.content.Context
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import ru.braledex.admin.data.OpsApi
import ru.braledex.admin.stubs.OpsStub

/** Starts the stand-in, points the app's setting at it, then launches MainActivity on a tall screen. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w480dp-h3000dp")
abstract class AppTest {
    /**
     * These are the credentials the stub accepts, and signIn's default password must match the
     * second argument.
     */
    val stub = OpsStub("admin", "s3cret")
    val rule = createAndroidComposeRule<MainActivity>()
    val prefs get() = ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("braledex", Context.MODE_PRIVATE)

    @get:Rule
    val chain: RuleChain = RuleChain.outerRule(object : ExternalResource() {
        override fun before() {
            stub.start()
            // OpsApi is used without an instance, so a session left by an earlier test would
            // otherwise carry into this one.
            OpsApi.clearSession()
            // commit writes synchronously, so the value is stored before the activity is created.
            prefs.edit().putString("api_base", stub.baseUrl).commit()
        }
        override fun after() = stub.stop()
    }).around(rule)

    fun waitFor(text: String, substring: Boolean = true) = rule.waitUntil(20_000) {
        rule.onAllNodesWithText(text, substring = substring).fetchSemanticsNodes().isNotEmpty()
    }
    /**
     * Clicks the first match. click defaults to an exact match while waitFor defaults to a
     * substring, so a short label such as Ещё is not confused with longer texts that contain it.
     */
    fun click(text: String, substring: Boolean = false) { waitFor(text, substring); rule.onAllNodesWithText(text, substring = substring)[0].performClick() }
    /**
     * Finds the field by its label text and replaces whatever it already holds.
     */
    fun type(label: String, value: String) = rule.onNodeWithText(label).performTextReplacement(value)
    fun signIn(pass: String = "s3cret") {
        type("Логин", "admin"); type("Пароль", pass)
        click("Войти")
    }
    fun signedInAt(tab: String) { signIn(); waitFor("Статус"); click(tab) }
    fun openTool(card: String) { signedInAt("Ещё"); click("Инструменты"); click(card) }
}
