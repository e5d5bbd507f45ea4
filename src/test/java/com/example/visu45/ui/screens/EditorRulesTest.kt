/*
 * The view model rules the editor jobs rest on: overlay drag clamps and centre snap, background
 * zoom and pan limits, and the custom text auto-enable and size clamp.
 */
package com.example.visu45.ui.screens

import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.visu45.graphics.OverlayDragTarget
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment

@RunWith(AndroidJUnit4::class)
class EditorRulesTest {
    /**
     * Built directly on the Robolectric application with no activity or UI, so only the view
     * model's own rules are exercised.
     */
    private val vm = StudioViewModel(RuntimeEnvironment.getApplication())
    private val config get() = vm.config.value

    @Test fun moveOverlayClampsEachTargetAndSnapsToCentre() {
        // From the default Y 0.82, a move of -0.32 lands exactly on 0.5, while an X move of 5
        // stops at the right limit 0.86.
        vm.moveOverlay(OverlayDragTarget.TRACK_GROUP, 5f, -0.32f)
        assertEquals(0.86f to 0.5f, config.trackGroupX to config.trackGroupY)
        // 0.5 plus 0.025 stays at 0.525, so that distance from centre lies outside the snap, and X
        // stays clamped at 0.86.
        vm.moveOverlay(OverlayDragTarget.TRACK_GROUP, 0.3f, 0.025f)
        assertEquals(0.86f to 0.525f, config.trackGroupX to config.trackGroupY)
        vm.moveOverlay(OverlayDragTarget.CUSTOM_TEXT, -5f, 0.37f)
        assertEquals(0.04f to 0.5f, config.customTextX to config.customTextY)
        // An X move of 0.015 still ends at 0.5, pulled back by the centre snap, while a Y move of
        // 5 stops at the bottom limit 0.88.
        vm.moveOverlay(OverlayDragTarget.VISUALIZER_GROUP, 0.015f, 5f)
        assertEquals(0.5f to 0.88f, config.visualizerGroupX to config.visualizerGroupY)
    }

    @Test fun bgTransformLimitsScaleAndPanByScale() {
        // Scale floors at 1, where the pan is held to ±0.4, so offsets of 1 and -1 become 0.4 and
        // -0.4.
        vm.updateBgTransform(0.5f, 1f, -1f)
        assertEquals(Triple(1f, 0.4f, -0.4f), Triple(config.bgScale, config.bgOffsetX, config.bgOffsetY))
        // At scale 3 the pan limit widens to 1.9, so the X offset, 0.4 plus 2, is cut to 1.9.
        vm.updateBgTransform(3f, 2f, 0f)
        assertEquals(1.9f, config.bgOffsetX, 1e-5f)
        vm.updateBgTransform(10f, 0f, 0f)
        assertEquals(5f, config.bgScale)
        // Zero pan keeps the earlier offsets, so pan values add to them; back at scale 1, X 1.9 is
        // pulled in to 0.4 and Y stays -0.4.
        vm.updateBgTransform(0.2f, 0f, 0f)
        assertEquals(Triple(1f, 0.4f, -0.4f), Triple(config.bgScale, config.bgOffsetX, config.bgOffsetY))
    }

    @Test fun customTextEnablesOnTypingAndClampsSize() {
        // Blank text leaves custom text off, real text turns it on, and clearing the text
        // afterwards leaves it enabled.
        vm.updateCustomText("   ")
        assertFalse(config.customTextEnabled)
        vm.updateCustomText("Merhaba")
        vm.updateCustomText("")
        assertTrue(config.customTextEnabled)
        // The text size is clamped to the range 12 to 56 sp.
        vm.setCustomTextSizeSp(60f)
        assertEquals(56f, config.customTextSizeSp)
        vm.setCustomTextSizeSp(4f)
        assertEquals(12f, config.customTextSizeSp)
    }
}
