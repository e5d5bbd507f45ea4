/*
 * Draws the filter chip for the export duration at a given index. It is marked selected when the
 * export duration in the current studio config equals that entry. The click handler pairs the view
 * model with the duration and is kept across recompositions.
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

import com.example.visu45.model.ExportDuration

/** Item content of the export duration chip row, used in [LazyListScope.items]. */
internal class ExportDurationChipItem(
    private val items: List<ExportDuration>,
    private val studioViewModel: StudioViewModel,
    private val configDelegate: State<VisualizerConfig?>,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        // Index must lie within items, or the list lookup throws.
        val d = items[index]
        val selected = editorStudioConfig(configDelegate).exportDuration == d
        // The handler is remembered by view model and duration, so one handler object is reused
        // until either key changes.
        FilterChip(
            selected = selected,
            onClick = remember(studioViewModel, d) { ExportDurationClick(studioViewModel, d) },
            label = { ExportDurationLabel(d) },
            colors = FilterChipDefaults.filterChipColors(
                containerColor = Color(0xFF1E1736),
                labelColor = Color.White,
                selectedContainerColor = Color(0xFF7C4DFF),
                selectedLabelColor = Color.White,
            ),
        )
    }
}

/** Click handler of one export duration chip: stores its entry in the config. */
internal class ExportDurationClick(
    private val studioViewModel: StudioViewModel,
    private val duration: ExportDuration,
) : () -> Unit {
    override fun invoke() = studioViewModel.setExportDuration(duration)
}

@Composable
internal fun ExportDurationLabel(duration: ExportDuration) = Text(duration.displayName)
