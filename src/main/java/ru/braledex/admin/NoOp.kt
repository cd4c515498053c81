/*
 * Provides a callback that does nothing when invoked.
 */
package ru.braledex.admin

object NoOp : () -> Unit { override fun invoke() {} }
