/*
 * Lists named colour palettes, each a primary and secondary colour written as 0xAARRGGBB literals
 * in a Long. Every entry has full alpha (FF), so each value needs toInt before use as an ARGB Int.
 */
package com.example.visu45.model

/**
 * Pre-defined theme palettes for the visualizations.
 * Defined as raw ARGB Long values.
 */
enum class NeonPalette(
    val displayName: String,
    val primaryHex: Long,
    val secondaryHex: Long
) {
    CYBER_CYAN_PINK("Cyber Neon", 0xFF00E5FF, 0xFFFF007F),
    ELECTRIC_VIOLET("Elektrik Mor", 0xFF9D4EDD, 0xFF00F5D4),
    SOLAR_FLARE("Güneş Patlaması", 0xFFFFBE0B, 0xFFFF006E),
    MATRIX_PULSE("Zümrüt Nabız", 0xFF00F59B, 0xFF00BBF9),
    CRIMSON_ICE("Kızıl Buz", 0xFFFF2A54, 0xFF4CC9F0)
}
