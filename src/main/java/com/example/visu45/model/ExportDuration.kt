/*
 * Lists the export length presets, each with a display label and a length in seconds.
 */
package com.example.visu45.model

enum class ExportDuration(val displayName: String, val durationSeconds: Int) {
    REELS_15("15 Saniye (Reels/Shorts)", 15),
    REELS_30("30 Saniye (Reels)", 30),
    REELS_60("60 Saniye (Reels)", 60),
    /**
     * FULL_TRACK holds -1 instead of a positive second count.
     */
    FULL_TRACK("Tüm Şarkı", -1)
}
