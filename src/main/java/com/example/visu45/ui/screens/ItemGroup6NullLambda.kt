/*
 * Returns null whatever value it is given, ignoring the argument.
 */
package com.example.visu45.ui.screens

// Default content type of the sixth list: no item has one.
object ItemGroup6NullLambda : (Any?) -> Nothing? {
    override fun invoke(value: Any?) = null
}
