/*
 * Looks up the item at an index and returns the contentType function's result for it.
 */
package com.example.visu45.ui.screens

class ItemGroup6ContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return contentType(item)
    }
}
