/*
 * Logs in with the trimmed user name and the untrimmed password, returning OpsApi's token string.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState
import ru.braledex.admin.data.OpsApi

internal fun loginRequest(userState: MutableState<String>, passState: MutableState<String>): String {
    return OpsApi.login(userState.value.trim(), passState.value)
}
