/*
 * Turns a content type function over qualities into one over indexes by looking up the quality at
 * each index first.
 */
package com.example.visu45.ui.screens

import com.example.visu45.model.ExportQuality

/** [LazyListScope.items] contentType by index (Compose). */
internal class QualityItemContentType(
    private val contentType: (ExportQuality) -> Any?,
    private val items: List<ExportQuality>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
