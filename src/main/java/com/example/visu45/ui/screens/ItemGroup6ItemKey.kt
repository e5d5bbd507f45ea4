/*
 * Looks up the item at an index and returns the key function's result for it.
 */
package com.example.visu45.ui.screens

class ItemGroup6ItemKey(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        val item = items[index]
        return key(item)
    }
}
