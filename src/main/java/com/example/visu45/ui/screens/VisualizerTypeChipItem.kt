/*
 * Renders one Material 3 filter chip for the VisualizerType at a given index of a lazy list's
 * items. Reading config.value during composition makes the chip recompose when the config changes.
 * The chip is selected when the config's visualizerType equals its type, and a click passes that
 * type to setVisualizerType.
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
import com.example.visu45.model.VisualizerType

@Composable
fun LazyItemScope.VisualizerTypeChipItem(
    index: Int,
    items: List<Any?>,
    studioViewModel: StudioViewModel,
    config: State<VisualizerConfig>
) {
    // Throws ClassCastException if the item is not a VisualizerType.
    val type = items[index] as VisualizerType
    FilterChip(
        selected = config.value.visualizerType == type,
        onClick = remember(studioViewModel, type) {
            {
                // The click lambda is remembered per view model and type, so it is rebuilt only
                // when either of them changes.
                studioViewModel.setVisualizerType(type)
            }
        },
        label = {
            Text(type.displayName)
        },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Color(0xFF1E1736),
            labelColor = Color.White,
            selectedContainerColor = Color(0xFF00E5FF),
            selectedLabelColor = Color.Black
        )
    )
}
