/*
 * Turns a list index into a content type by applying contentType to the item at that index.
 */
package com.example.visu45.ui.screens

class BackgroundEffectContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
