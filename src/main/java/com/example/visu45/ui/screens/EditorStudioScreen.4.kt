/*
 * Builds toggle chips for the editor's custom-text and display settings. Every chip takes its
 * selected state from a boolean in VisualizerConfig, and a click calls the matching
 * StudioViewModel setter with the opposite value. The chip's look follows the config it is given,
 * so it changes only when the caller recomposes with an updated config. The LazyListScope
 * extension adds its three chips as separate list items, while the three LazyItemScope composables
 * are each meant to be placed inside an item.
 */
package com.example.visu45.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.sp

// ─────────────────────────────────────────────────────────────
// EDITOR TOOLING
// ─────────────────────────────────────────────────────────────

private fun androidx.compose.foundation.lazy.LazyListScope.customTextDisplayChips(
    config: VisualizerConfig,
    vm: StudioViewModel
) {
    // Each chip is its own lazy item, so the order of these calls sets the on-screen order. If
    // showTrackInfo is true, a click sends setShowTrackInfo(false).
    item { FilterChip(
        selected = config.showTrackInfo,
        onClick = { vm.setShowTrackInfo(!config.showTrackInfo) },
        label = { Text("TRACK INFO", fontSize = 9.sp, letterSpacing = 0.5.sp) },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = PrimaryContainer, selectedLabelColor = CyberCyan,
            containerColor = SurfaceVariantDark, labelColor = OnSurfaceMuted
        )
    ) }
    // The click flips the value captured from this composition's config rather than reading it
    // fresh.
    item { FilterChip(
        selected = config.showTimeline,
        onClick = { vm.setShowTimeline(!config.showTimeline) },
        label = { Text("TIMELINE", fontSize = 9.sp, letterSpacing = 0.5.sp) },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = PrimaryContainer, selectedLabelColor = CyberCyan,
            containerColor = SurfaceVariantDark, labelColor = OnSurfaceMuted
        )
    ) }
    // In this code the glow, pulse and bg box chips below do not check customTextEnabled, so they
    // show and toggle whether or not this flag is on.
    item { FilterChip(
        selected = config.customTextEnabled,
        onClick = { vm.setCustomTextEnabled(!config.customTextEnabled) },
        label = { Text("CUSTOM TEXT", fontSize = 9.sp, letterSpacing = 0.5.sp) },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = PrimaryContainer, selectedLabelColor = CyberCyan,
            containerColor = SurfaceVariantDark, labelColor = OnSurfaceMuted
        )
    ) }
}

/** Glow toggle for the custom text */
@Composable
private fun LazyItemScope.customTextGlowChip(config: VisualizerConfig, vm: StudioViewModel) {
    // glowOn and the click handler read the same config object, so a selected chip always sends
    // false and an unselected one sends true.
    val glowOn = config.customTextGlow
    // Unlike the display chips, these chips use fixed literal colors with white labels in both
    // states, so selection shows only through the container color.
    FilterChip(
        selected = glowOn,
        onClick = { vm.setCustomTextGlow(!config.customTextGlow) },
        label = {
            Text(
                text = "GLOW",
                fontSize = 9.sp,
                letterSpacing = 0.5.sp,
                fontFamily = FontFamily.Monospace
            )
        },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Color(0xFF241C40),
            labelColor = Color.White,
            selectedContainerColor = Color(0xFF7C4DFF),
            selectedLabelColor = Color.White
        )
    )
}

/** Beat pulse toggle for custom text */
@Composable
private fun LazyItemScope.customTextBeatPulseChip(config: VisualizerConfig, vm: StudioViewModel) {
    val pulseOn = config.customTextBeatPulse
    // Follows the glow chip exactly; only the flag and the setter differ.
    FilterChip(
        selected = pulseOn,
        onClick = { vm.setCustomTextBeatPulse(!config.customTextBeatPulse) },
        label = {
            Text(
                text = "PULSE",
                fontSize = 9.sp,
                letterSpacing = 0.5.sp,
                fontFamily = FontFamily.Monospace
            )
        },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Color(0xFF241C40),
            labelColor = Color.White,
            selectedContainerColor = Color(0xFF7C4DFF),
            selectedLabelColor = Color.White
        )
    )
}

/** Background box toggle for custom text */
@Composable
private fun LazyItemScope.customTextBgBoxChip(config: VisualizerConfig, vm: StudioViewModel) {
    val boxOn = config.customTextBgBox
    // setCustomTextBgBox receives the inverse of customTextBgBox from the same config.
    FilterChip(
        selected = boxOn,
        onClick = { vm.setCustomTextBgBox(!config.customTextBgBox) },
        label = {
            Text(
                text = "BG BOX",
                fontSize = 9.sp,
                letterSpacing = 0.5.sp,
                fontFamily = FontFamily.Monospace
            )
        },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Color(0xFF241C40),
            labelColor = Color.White,
            selectedContainerColor = Color(0xFF7C4DFF),
            selectedLabelColor = Color.White
        )
    )
}
