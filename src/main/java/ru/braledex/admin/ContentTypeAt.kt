/*
 * Adapts a per-item content-type function into a lookup by index over the given items.
 */
package ru.braledex.admin

import org.json.JSONObject

class ContentTypeAt(
    private val contentType: (JSONObject) -> Any?,
    private val items: List<JSONObject>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items.get(index))
}
