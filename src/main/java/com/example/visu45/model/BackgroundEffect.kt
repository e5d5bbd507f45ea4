/*
 * Enumerates the background effect choices, each with its Turkish display label.
 */
package com.example.visu45.model

enum class BackgroundEffect(val displayName: String) {
    NONE("Efekt Yok"),
    STARFALL("Yıldız Yağmuru"),
    SNOWFLAKES("Parçacık/Kar Yağışı"),
    NEON_GLOW("Neon Parlama")
}
