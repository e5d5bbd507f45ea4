/*
 * Turns a list index into a key by applying the key function to the item at that index.
 */
package com.example.visu45.ui.screens

class BackgroundEffectItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
