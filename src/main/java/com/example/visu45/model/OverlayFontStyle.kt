/*
 * Enumerates the overlay font style choices, each with a Turkish display label.
 */
package com.example.visu45.model

enum class OverlayFontStyle(val displayName: String) {
    MODERN_BOLD("Modern Kalın"),
    MODERN_LIGHT("Modern İnce"),
    ITALIC_NEON("İtalik"),
    CLASSIC_SERIF("Klasik Serif"),
    DIGITAL_MONO("Dijital Mono")
}
