/*
 * Reads one pointer gesture on the visualizer canvas and sends it either to an overlay drag or to
 * a zoom and pan transform. The first down is hit-tested against the overlay using the current
 * canvas size and config. A hit marks that target active while its drag lasts. A miss turns each
 * later event into a zoom factor and pan until every pointer lifts. Both callbacks get movement as
 * fractions of canvas width and height.
 */
package com.example.visu45.ui.components

import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.drag
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.AwaitPointerEventScope
import androidx.compose.ui.input.pointer.positionChange
import androidx.compose.ui.unit.IntSize

import com.example.visu45.graphics.OverlayDragTarget
import com.example.visu45.graphics.OverlayLayerRenderer
import com.example.visu45.model.VisualizerConfig

/** Drag an overlay target on canvas, or pinch / pan when no overlay target is hit. */
internal suspend fun AwaitPointerEventScope.awaitVisualizerGestures(
    canvasPixelSize: MutableState<IntSize>,
    latestOverlayConfig: State<VisualizerConfig>,
    activeDragTarget: MutableState<OverlayDragTarget?>,
    latestDragCallback: State<(OverlayDragTarget, Float, Float) -> Unit>,
    latestTransformCallback: State<(Float, Float, Float) -> Unit>,
) {
    // requireUnconsumed = false lets a down already consumed elsewhere still start a gesture.
    val down = awaitFirstDown(requireUnconsumed = false)
    val w = canvasPixelSize.value.width.toFloat()
    val h = canvasPixelSize.value.height.toFloat()
    // An unmeasured canvas would make the fraction divisions meaningless, so the gesture is
    // skipped.
    if (w <= 1f || h <= 1f) return
    val hit = OverlayLayerRenderer.hitTest(down.position.x, down.position.y, w, h, latestOverlayConfig.value)
    if (hit != null) {
        down.consume()
        activeDragTarget.value = hit
        try {
            drag(down.id) { change ->
                val delta = change.positionChange()
                if (delta != Offset.Zero) {
                    change.consume()
                    // A 50 px move on a 1000 px wide canvas reports 0.05.
                    latestDragCallback.value(hit, delta.x / w, delta.y / h)
                }
            }
        } finally {
            // Runs even when the drag is cancelled, so no target stays marked active.
            activeDragTarget.value = null
        }
    } else {
        var event = awaitPointerEvent()
        while (true) {
            val pressed = event.changes.filter { it.pressed }
            // Only the first two pressed pointers count; extra fingers are ignored.
            if (pressed.size >= 2) {
                val p1 = pressed[0]
                val p2 = pressed[1]
                val prev1 = p1.previousPosition
                val prev2 = p2.previousPosition
                val currentDist = (p1.position - p2.position).getDistance()
                val prevDist = (prev1 - prev2).getDistance()
                // Fingers moving from 200 to 220 px apart give 1.1; near-zero previous spacing
                // keeps 1.
                val zoomDelta = if (prevDist > 1f) currentDist / prevDist else 1f

                val currentCenter = (p1.position + p2.position) / 2f
                val prevCenter = (prev1 + prev2) / 2f
                val panDelta = currentCenter - prevCenter

                latestTransformCallback.value(zoomDelta, panDelta.x / w, panDelta.y / h)
                event.changes.forEach { it.consume() }
            } else if (pressed.size == 1) {
                val change = pressed[0]
                val delta = change.positionChange()
                if (delta != Offset.Zero) {
                    change.consume()
                    latestTransformCallback.value(1f, delta.x / w, delta.y / h)
                }
            }
            if (event.changes.none { it.pressed }) break
            event = awaitPointerEvent()
        }
    }
}
