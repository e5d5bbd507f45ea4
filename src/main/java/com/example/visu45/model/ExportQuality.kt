/*
 * Lists export quality presets as a label, a pixel size and a bit rate in bits per second.
 */
package com.example.visu45.model

enum class ExportQuality(
    val displayName: String,
    val width: Int,
    val height: Int,
    val bitRate: Int
) {
    /**
     * Width is smaller than height in every preset, so every output frame is portrait.
     */
    FULL_HD_1080P("1080p Full HD (16 Mbps)", 1080, 1920, 16_000_000),
    ULTRA_1080P("1080p Ultra Net (24 Mbps)", 1080, 1920, 24_000_000),
    HD_720P("720p HD Hızlı (8 Mbps)", 720, 1280, 8_000_000)
}
