/*
 * Draws the filter chip for the export quality at a given index. It is marked selected when the
 * export quality in the current studio config equals that entry. Clicks go through a remembered
 * ExportQualityClick that pairs the view model with the quality.
 */
package com.example.visu45.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import com.example.visu45.model.VisualizerConfig

import com.example.visu45.model.ExportQuality

/** Item content of the export quality chip row, used in [LazyListScope.items]. */
internal class ExportQualityChipItem(
    private val items: List<ExportQuality>,
    private val studioViewModel: StudioViewModel,
    private val configDelegate: State<VisualizerConfig?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or the list lookup throws.
        val q = items[index]
        val selected = editorStudioConfig(configDelegate).exportQuality == q
        // Unlike the unselected state, a selected chip switches its label to black on its own
        // container color.
        FilterChip(
            selected = selected,
            onClick = remember(studioViewModel, q) { ExportQualityClick(studioViewModel, q) },
            label = { ExportQualityLabel(q) },
            colors = FilterChipDefaults.filterChipColors(
                containerColor = Color(0xFF1E1736),
                labelColor = Color.White,
                selectedContainerColor = Color(0xFF00C853),
                selectedLabelColor = Color.Black,
            ),
        )
    }
}

/** Click handler of one export quality chip: stores its entry in the config. */
internal class ExportQualityClick(
    private val studioViewModel: StudioViewModel,
    private val quality: ExportQuality,
) : () -> Unit {
    override fun invoke() = studioViewModel.setExportQuality(quality)
}

@Composable
internal fun ExportQualityLabel(quality: ExportQuality) = Text(quality.displayName)
