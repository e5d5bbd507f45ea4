/*
 * Supplies one shared content type, null, for every list item.
 */
package com.example.visu45.ui.screens

/** Default [LazyListScope.items] contentType: every item gets null. */
internal object NullContentType : (Any?) -> Any? {
    override fun invoke(it: Any?): Any? = null
}
