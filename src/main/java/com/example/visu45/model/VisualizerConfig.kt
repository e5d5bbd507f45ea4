package com.example.visu45.model

import android.net.Uri

/**
 * Immutable state for the visualization settings.
 */
data class VisualizerConfig(
    val audioUri: Uri? = null,
    val audioUrl: String = "",
    val bgImageUri: Uri? = null,
    val centerImageUri: Uri? = null,
    val visualizerType: VisualizerType = VisualizerType.SENSEYS_RING,
    val backgroundEffect: BackgroundEffect = BackgroundEffect.STARFALL,
    val primaryColorHex: Long = NeonPalette.CYBER_CYAN_PINK.primaryHex,
    val secondaryColorHex: Long = NeonPalette.CYBER_CYAN_PINK.secondaryHex,
    val exportDuration: ExportDuration = ExportDuration.REELS_30,
    val exportQuality: ExportQuality = ExportQuality.FULL_HD_1080P,

    val showTrackInfo: Boolean = true,
    val trackTitle: String = "",
    val trackArtist: String = "",
    val showTimeline: Boolean = true,
    val trackGroupX: Float = 0.06f,
    val trackGroupY: Float = 0.82f,
    val trackGroupWidthFraction: Float = 0.72f,

    val customTextEnabled: Boolean = false,
    val customText: String = "",
    val customTextX: Float = 0.50f,
    val customTextY: Float = 0.12f,
    val customTextSizeSp: Float = 22f,
    val customTextFont: OverlayFontStyle = OverlayFontStyle.MODERN_BOLD,
    val customTextColor: OverlayTextColor = OverlayTextColor.WHITE,
    val customTextGlow: Boolean = true,
    val customTextBeatPulse: Boolean = false,
    val customTextBgBox: Boolean = false,

    val visualizerGroupX: Float = 0.5f,
    val visualizerGroupY: Float = 0.5f,
    val bgScale: Float = 1f,
    val bgOffsetX: Float = 0f,
    val bgOffsetY: Float = 0f,
)
