/*
 * Ignores its argument and returns null for any value passed in.
 */
package com.example.visu45.ui.screens

// Default content type of the palette list: no item has one.
object NeonPaletteNullLambda : (Any?) -> Nothing? {
    override fun invoke(value: Any?) = null
}
