/*
 * Keeps only the digits of the typed text, at most eight, in the PIN state; for example "12a34"
 * becomes "1234".
 */
package ru.braledex.admin

import androidx.compose.runtime.MutableState

internal class PinDigitsFilter(private val pinState: MutableState<String>) : (String) -> Unit {
    override fun invoke(it: String) {
        pinState.value = it.filter { c -> c.isDigit() }.take(8)
    }
}
