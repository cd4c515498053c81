/*
 * Function object that returns the percentage fixed at construction on every call.
 */
package ru.braledex.admin

internal class PercentProvider(private val pct: Float) : () -> Float {
    override fun invoke(): Float = pct
}
