/*
 * Maps overlay text colour choices to ARGB values. Two entries stand for the current palette
 * rather than a fixed colour.
 */
package com.example.visu45.model

/**
 * Pre-defined colors for overlay texts.
 * THEME_PRIMARY and THEME_SECONDARY refer to the current palette's color values.
 */
enum class OverlayTextColor(val displayName: String, val colorHex: Long) {
    WHITE("Beyaz", 0xFFFFFFFF),
    /**
     * -1L and -2L are markers, not colours; resolveArgb swaps them for the palette values passed
     * in.
     */
    THEME_PRIMARY("Tema Ana Renk", -1L),
    THEME_SECONDARY("Tema İkincil", -2L),
    GOLD("Altın", 0xFFFFD54F),
    CRIMSON("Kırmızı", 0xFFFF1744),
    EMERALD("Zümrüt", 0xFF00E676),
    VIOLET("Mor", 0xFFE040FB);

    /**
     * Resolves the ARGB Int color value.
     */
    fun resolveArgb(primaryHex: Long, secondaryHex: Long): Int {
        // toInt keeps the low 32 bits. For example, primaryHex 0xFF00E5FF (4278248959) becomes the
        // signed Int -16718337, which is the same ARGB pattern.
        return when (this) {
            THEME_PRIMARY -> primaryHex.toInt()
            THEME_SECONDARY -> secondaryHex.toInt()
            else -> colorHex.toInt()
        }
    }
}
