/*
 * Turns a key function over qualities into one over indexes by looking up each quality first.
 */
package com.example.visu45.ui.screens

import com.example.visu45.model.ExportQuality

/** [LazyListScope.items] key by index (Compose). */
internal class QualityItemKey(
    private val key: (ExportQuality) -> Any,
    private val items: List<ExportQuality>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
