/*
 * Renders one filter chip for the NeonPalette at a given index of a lazy list's items. The chip
 * shows the palette's label and is led by a small dot in the palette's primary color. Selection is
 * worked out from the config's two color fields rather than from a stored palette. A click writes
 * both of the palette's colors through setNeonPalette, the same two values the selection check
 * compares.
 */
package com.example.visu45.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.example.visu45.model.VisualizerConfig
import androidx.compose.ui.unit.dp
import com.example.visu45.model.NeonPalette

@Composable
fun LazyItemScope.NeonPaletteChipItem(
    index: Int,
    items: List<Any?>,
    studioViewModel: StudioViewModel,
    config: State<VisualizerConfig>
) {
    // Throws ClassCastException if the item is not a NeonPalette.
    val palette = items[index] as NeonPalette
    // A palette counts as selected only when both of its colors are the current ones.
    val selected = config.value.primaryColorHex == palette.primaryHex &&
            config.value.secondaryColorHex == palette.secondaryHex
    // A selected chip tints its container with the palette's primary color at 28% opacity, while
    // the label stays white in both states.
    val colors = FilterChipDefaults.filterChipColors(
                containerColor = Color(0xFF1E1736),
                labelColor = Color.White,
                selectedContainerColor = Color(palette.primaryHex).copy(alpha = 0.28f),
                selectedLabelColor = Color.White
            )
    // In the leading dot, padding comes before size, so the icon takes 6 + 14 = 20 dp of width
    // while the circle itself is 14 dp across.
    FilterChip(
        selected = selected,
        onClick = remember(studioViewModel, palette) {
            {
                studioViewModel.setNeonPalette(palette)
            }
        },
        label = {
            Text(palette.displayName)
        },
        leadingIcon = {
            Box(
                modifier = Modifier
                    .padding(end = 6.dp)
                    .size(14.dp)
                    .background(Color(palette.primaryHex), CircleShape)
            )
        },
        colors = colors
    )
}
