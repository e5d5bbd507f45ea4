/*
 * Ignores its argument and returns null for every value it receives.
 */
package com.example.visu45.ui.screens

// Default content type of the background effect list: no item has one.
object BackgroundEffectNullLambda : (Any?) -> Nothing? {
    override fun invoke(value: Any?) = null
}
