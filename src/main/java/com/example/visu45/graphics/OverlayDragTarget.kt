package com.example.visu45.graphics

/** The overlay groups that a drag on the preview can move (see OverlayLayerRenderer.hitTest). */
enum class OverlayDragTarget {
    TRACK_GROUP,
    CUSTOM_TEXT,
    VISUALIZER_GROUP,
}
