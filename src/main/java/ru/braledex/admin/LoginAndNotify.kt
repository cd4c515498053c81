/*
 * Runs the login on the IO dispatcher and hands the token to onOk. An exception, including one
 * thrown by onOk, puts its message into errorState. loadingState always ends false.
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loginAndNotify(
    onOk: (String) -> Unit,
    userState: MutableState<String>,
    passState: MutableState<String>,
    errorState: MutableState<String?>,
    loadingState: MutableState<Boolean>,
) {
    try {
        val token = withContext(Dispatchers.IO) { loginRequest(userState, passState) }
        onOk(token)
    } catch (e: Exception) {
        errorState.value = e.message
    } finally {
        loadingState.value = false
    }
}
