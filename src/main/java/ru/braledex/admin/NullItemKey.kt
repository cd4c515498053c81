/*
 * Maps every item to null, whatever it is.
 */
package ru.braledex.admin

object NullItemKey : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
