/*
 * Maps an index to a content type by passing the item at that index to contentType.
 */
package com.example.visu45.ui.screens

class NeonPaletteContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
