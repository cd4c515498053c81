/*
 * Starts a preflight check on the IO dispatcher, then hands the returned id to pollJob with a
 * callback that writes progress, stage and log into the screen's state.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ru.braledex.admin.data.OpsApi

internal suspend fun runInstallScreenPreflight(
    profile: MutableState<String>,
    ip: MutableState<String>,
    password: MutableState<String>,
    domain: MutableState<String>,
    bridgeIp: MutableState<String>,
    clientDomain: MutableState<String>,
    nodeDomain: MutableState<String>,
    progress: MutableFloatState,
    stage: MutableState<String>,
    log: MutableState<String>,
    busy: MutableState<Boolean>,
) {
    try {
        // The OpsApi call runs off the main thread; addresses and domains are trimmed, the
        // password is not.
        val id = withContext(Dispatchers.IO) {
            OpsApi.preflight(
                profile.value, ip.value.trim(), password.value, domain.value.trim(),
                bridgeIp.value.trim(), clientDomain.value.trim(), nodeDomain.value.trim(),
            )
        }
        pollJob(id, InstallScreenProgressCallback(progress, stage, log))
    } catch (e: Exception) {
        // An exception from starting or polling replaces the log with its message, or "err" when
        // the message is null.
        log.value = e.message ?: "err"
    } finally {
        // busy is cleared on every outcome, including when pollJob throws.
        busy.value = false
    }
}
