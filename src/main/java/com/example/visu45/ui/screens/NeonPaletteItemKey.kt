/*
 * Maps an index to a key by passing the item at that index to the key function.
 */
package com.example.visu45.ui.screens

class NeonPaletteItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
