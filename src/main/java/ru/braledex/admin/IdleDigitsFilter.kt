/*
 * Keeps only the input's digits, capped at three, so "1a2b34" becomes "123".
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState

internal class IdleDigitsFilter(
    private val idle: MutableState<String>,
) : Function1<String, Unit> {
    override operator fun invoke(v: String) {
        idle.value = v.filter { it.isDigit() }.take(3)
    }
}
