/*
 * Turns a per-item key function into a key lookup by list index.
 */
package ru.braledex.admin

import org.json.JSONObject

class ItemKeyAt(
    private val key: (JSONObject) -> Any,
    private val items: List<JSONObject>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items.get(index))
}
