/*
 * Hosts the whole app. It first points OpsApi at the configured server, then picks one of three
 * screens from two state flags: login when there is no session, the PIN lock while locked, and the
 * tabs otherwise. onStop stamps the time of leaving. onStart locks again when a PIN hash is stored
 * and the idle limit has passed. Both flags live on the activity, so the Compose tree follows
 * every change to them.
 */
package ru.braledex.admin

import android.content.SharedPreferences
import android.os.Bundle
import android.os.SystemClock
import androidx.activity.compose.setContent
import androidx.biometric.BiometricPrompt
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import androidx.fragment.app.FragmentActivity
import kotlinx.coroutines.launch
import ru.braledex.admin.data.OpsApi
import ru.braledex.admin.ui.BraleDexTheme
import ru.braledex.admin.ui.BrandMark
import ru.braledex.admin.ui.PgFail
import ru.braledex.admin.ui.PgInk
import ru.braledex.admin.ui.PgPrimaryButton
import ru.braledex.admin.ui.ScreenBg

/**
 * The start: the login screen until signed in, the PIN lock while locked, then the tabs. The Ops
 * server's address comes from the "api_base" setting, else BuildConfig.API_BASE.
 */
class MainActivity : FragmentActivity() {
    /**
     * A private preferences file that holds the PIN hash, the idle minutes and the server address.
     * It is opened on first use in onCreate.
     */
    private val prefs: SharedPreferences by lazy { getSharedPreferences("braledex", MODE_PRIVATE) }
    private val signedIn = mutableStateOf(false)
    private val locked = mutableStateOf(false)
    /**
     * 0 means the activity has not been stopped yet, which keeps the first onStart from locking.
     */
    private var awaySince = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Set before setContent, so every OpsApi call the screens make uses this address.
        OpsApi.baseUrl = prefs.getString("api_base", null) ?: BuildConfig.API_BASE
        // Signed-in state comes from a non-blank stored token alone.
        signedIn.value = OpsApi.token.isNotBlank()
        // With a PIN hash stored, every launch starts locked. After a fresh login the PIN screen
        // follows at once, because locked is still true.
        locked.value = prefs.contains("pin_hash")
        setContent {
            BraleDexTheme {
                ScreenBg {
                    // Sign-in is checked first, so the lock never shows without a session. Signing
                    // out clears the OpsApi session and resets only signedIn, so locked keeps its
                    // value.
                    when {
                        !signedIn.value -> LoginScreen { signedIn.value = true }
                        locked.value -> PinLockScreen(prefs) { locked.value = false }
                        else -> MainTabs(prefs) { OpsApi.clearSession(); signedIn.value = false }
                    }
                }
            }
        }
    }

    override fun onStop() {
        super.onStop()
        // elapsedRealtime is monotonic and counts deep sleep, so changes to the wall clock do not
        // affect the idle check.
        awaySince = SystemClock.elapsedRealtime()
    }

    override fun onStart() {
        super.onStart()
        // After idle_min minutes away the app locks again, only when a PIN is set.
        val idleMs = prefs.getInt("idle_min", 15) * 60_000L
        // With idle_min 15 the limit is 900000 ms. Stopped at 1000000 ms and started at 1900000
        // ms, the gap equals the limit and the app locks.
        if (awaySince > 0 && prefs.contains("pin_hash") && SystemClock.elapsedRealtime() - awaySince >= idleMs) locked.value = true
    }
}

/**
 * loginAndNotify receives the callback and all four states. The button is enabled while the login
 * is non-blank and the password is non-empty, so a password made of spaces passes.
 */
@Composable
private fun LoginScreen(onOk: (String) -> Unit) {
    val scope = rememberCoroutineScope()
    val user = remember { mutableStateOf("") }
    val pass = remember { mutableStateOf("") }
    val error = remember { mutableStateOf<String?>(null) }
    val loading = remember { mutableStateOf(false) }
    Column(Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState())) {
        BrandMark("Ops admin")
        Spacer(Modifier.height(24.dp))
        FormField("Логин", user)
        FormField("Пароль", pass, secret = true)
        Spacer(Modifier.height(10.dp))
        PgPrimaryButton("Войти", onClick = {
            loading.value = true; error.value = null
            scope.launch { loginAndNotify(onOk, user, pass, error, loading) }
        }, enabled = user.value.isNotBlank() && pass.value.isNotEmpty(), loading = loading.value)
        error.value?.let { Text(it, color = PgFail, modifier = Modifier.padding(top = 12.dp)) }
    }
}

@Composable
private fun PinLockScreen(prefs: SharedPreferences, onUnlocked: () -> Unit) {
    // BiometricPrompt needs a FragmentActivity. The cast holds under MainActivity and would throw
    // under any other host.
    val activity = LocalContext.current as FragmentActivity
    val pin = remember { mutableStateOf("") }
    var msg by remember { mutableStateOf<String?>(null) }
    Column(Modifier.fillMaxSize().padding(24.dp).verticalScroll(rememberScrollState())) {
        BrandMark("Введите PIN")
        Spacer(Modifier.height(24.dp))
        FormField("PIN", pin, PinDigitsFilter(pin), secret = true, digits = true)
        Spacer(Modifier.height(10.dp))
        // Compares sha256 of the entry with the stored pin_hash. A mismatch shows the error and
        // empties the field.
        PgPrimaryButton("Открыть", onClick = {
            if (sha256(pin.value) == prefs.getString("pin_hash", null)) onUnlocked() else { msg = "Неверный PIN"; pin.value = "" }
        }, enabled = pin.value.isNotEmpty())
        // BiometricPrompt requires a negative button text unless device credentials are allowed,
        // and here that button is labelled PIN. The callback runs on the main executor.
        TextButton(onClick = {
            val info = BiometricPrompt.PromptInfo.Builder().setTitle("BraleDex Admin").setNegativeButtonText("PIN").build()
            BiometricPrompt(activity, ContextCompat.getMainExecutor(activity), PinLockPromptCallback(onUnlocked)).authenticate(info)
        }) { Text("Отпечаток пальца") }
        msg?.let { Text(it, color = PgFail) }
    }
}

@Composable
private fun MainTabs(prefs: SharedPreferences, onSignOut: () -> Unit) {
    // The selected tab survives recomposition. A tab's screen leaves composition when another tab
    // is picked, so its state and first-load effects start over when it is picked again.
    var tab by remember { mutableStateOf(Tab.Status) }
    Scaffold(containerColor = Color.Transparent, bottomBar = {
        NavigationBar(containerColor = PgInk) {
            Tab.entries.forEach { t ->
                NavigationBarItem(selected = tab == t, onClick = { tab = t }, icon = { Icon(t.icon, contentDescription = null) }, label = { Text(t.title) })
            }
        }
    }) { pad ->
        Box(Modifier.padding(pad)) {
            when (tab) {
                Tab.Status -> StatusScreen()
                Tab.Install -> InstallScreen()
                Tab.Backup -> BackupScreen()
                Tab.Jobs -> JobsScreen()
                Tab.More -> MoreScreen(prefs, onSignOut)
            }
        }
    }
}
