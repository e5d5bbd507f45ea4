/*
 * Renders one filter chip for the BackgroundEffect at a given index of a lazy list's items. The
 * config is read through State, so a change to it recomposes the chip. The chip is selected when
 * the config's backgroundEffect equals it, and a click passes the effect to setBackgroundEffect.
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
import com.example.visu45.model.BackgroundEffect

@Composable
fun LazyItemScope.BackgroundEffectChipItem(
    index: Int,
    items: List<Any?>,
    studioViewModel: StudioViewModel,
    config: State<VisualizerConfig>
) {
    // Throws ClassCastException if the item is not a BackgroundEffect.
    val effect = items[index] as BackgroundEffect
    FilterChip(
        selected = config.value.backgroundEffect == effect,
        onClick = remember(studioViewModel, effect) {
            {
                // Remembered per view model and effect, this lambda is rebuilt only when either of
                // them changes.
                studioViewModel.setBackgroundEffect(effect)
            }
        },
        label = {
            Text(effect.displayName)
        },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Color(0xFF1E1736),
            labelColor = Color.White,
            selectedContainerColor = Color(0xFFFF007F),
            selectedLabelColor = Color.White
        )
    )
}
