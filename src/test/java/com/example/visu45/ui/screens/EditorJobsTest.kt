/*
 * Jobs 1, 7-11 and 13 through MainActivity: the start screen, the chip rows, the track info and
 * custom text controls, and drags on the preview that move an overlay or pan the background.
 */
package com.example.visu45.ui.screens

import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.visu45.MainActivity
import com.example.visu45.data.DefaultDataRepository
import com.example.visu45.model.BackgroundEffect
import com.example.visu45.model.ExportDuration
import com.example.visu45.model.ExportQuality
import com.example.visu45.model.NeonPalette
import com.example.visu45.model.OverlayFontStyle
import com.example.visu45.model.OverlayTextColor
import com.example.visu45.model.VisualizerType
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config

/**
 * Runs through the AndroidJUnit4 runner on a 360 by 2000 dp screen, a tall window so the editor
 * column has room without much scrolling.
 */
@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h2000dp")
class EditorJobsTest {
    /**
     * Launches MainActivity before each test, and every finder, touch and clock call below acts on
     * that one activity.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    /**
     * Fetches the view model from the activity's own store, so it is the same instance the screens
     * write to and its config reflects each click.
     */
    private val vm get() = ViewModelProvider(rule.activity)[StudioViewModel::class.java]

    /** The preview animates on every frame, so the clock is stepped by hand. */
    @Before fun stopClock() {
        rule.mainClock.autoAdvance = false
        settle()
    }

    /**
     * Moves the paused clock 200 ms so recomposition and state updates from the last input are
     * applied before anything is asserted.
     */
    private fun settle() = rule.mainClock.advanceTimeBy(200)

    private fun click(text: String) {
        // performScrollTo brings the node into view inside its scrolling parent before the click,
        // and onNodeWithText fails if the text matches no node or several.
        rule.onNodeWithText(text).performScrollTo().performClick()
        settle()
    }

    @Test fun startShowsTopBarPanelPreviewAndVersion() {
        // Each text must be present on the first screen, from the top bar title down to the
        // version line.
        for (text in listOf("Visu45 - Reels Studio", "v1.0", "1. Müzik Yükle (MP3 / WAV / FLAC / M4A / URL — 2048-FFT Tam Senkron)", "▶ Önizle", "Visu45 v1.0 (1)")) {
            rule.onNodeWithText(text).assertExists()
        }
        // toList collects the whole flow, so the repository must finish after emitting one list
        // that holds the single entry "Android".
        assertEquals(listOf(listOf("Android")), runBlocking { DefaultDataRepository().getData().toList() })
    }

    @Test fun chipRowsSelectTheirEntries() {
        click(VisualizerType.entries[1].displayName)
        click(BackgroundEffect.NONE.displayName)
        // A palette chip sets both theme colours at once, from the palette's primary and secondary
        // hex values.
        click(NeonPalette.ELECTRIC_VIOLET.displayName)
        click(ExportDuration.REELS_15.displayName)
        click(ExportQuality.ULTRA_1080P.displayName)
        val config = vm.config.value
        assertEquals(VisualizerType.entries[1], config.visualizerType)
        assertEquals(BackgroundEffect.NONE, config.backgroundEffect)
        assertEquals(NeonPalette.ELECTRIC_VIOLET.primaryHex, config.primaryColorHex)
        assertEquals(NeonPalette.ELECTRIC_VIOLET.secondaryHex, config.secondaryColorHex)
        assertEquals(ExportDuration.REELS_15, config.exportDuration)
        assertEquals(ExportQuality.ULTRA_1080P, config.exportQuality)
    }

    @Test fun trackInfoAndTimelineControls() {
        // Typing into the labelled fields writes the title and artist straight into config.
        rule.onNodeWithText("Şarkı Adı Onayı:").performTextInput("Gece")
        rule.onNodeWithText("Sanatçı Badge:").performTextInput("Mavi")
        settle()
        // Each switch click toggles its flag, so ending false after one click each means both
        // flags start on.
        click("🎵 Şarkı Adı & Sanatçı")
        click("⏱️ Timeline Barı")
        val config = vm.config.value
        assertEquals("Gece" to "Mavi", config.trackTitle to config.trackArtist)
        assertFalse(config.showTrackInfo || config.showTimeline)
    }

    @Test fun customTextControls() {
        // This button turns custom text on, and the text field and size slider used below are set
        // after it.
        click("✍️ Serbest Yazı Ekle (TikTok Metin Oku)")
        rule.onNodeWithText("Metin İçeriği:").performTextInput("Merhaba")
        // Matches the only node that offers a SetProgress action, the text size slider; a second
        // such node would make onNode fail.
        rule.onNode(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))
            .performSemanticsAction(SemanticsActions.SetProgress) { it(30f) }
        settle()
        click(OverlayFontStyle.MODERN_LIGHT.displayName)
        click(OverlayTextColor.THEME_PRIMARY.displayName)
        // PULSE and GLOW are toggles: after one click each, pulse is asserted on and glow off.
        click("PULSE")
        click("GLOW")
        val config = vm.config.value
        assertTrue(config.customTextEnabled)
        assertEquals("Merhaba" to 30f, config.customText to config.customTextSizeSp)
        assertEquals(OverlayFontStyle.MODERN_LIGHT, config.customTextFont)
        assertEquals(OverlayTextColor.THEME_PRIMARY, config.customTextColor)
        assertTrue(config.customTextBeatPulse)
        assertFalse(config.customTextGlow)
    }

    /** Drags in the preview: on the track group it moves the group, elsewhere it pans the background. */
    @Test fun previewDragsMoveOverlayOrPanBackground() {
        // The preview fills the width less 24 dp a side; the play button sits 10 dp inside its top end.
        val density = rule.activity.resources.displayMetrics.density
        val left = 24f * density
        val width = rule.onRoot().fetchSemanticsNode().size.width - 2f * left
        val top = rule.onNodeWithText("▶ Önizle").fetchSemanticsNode().boundsInRoot.top - 10f * density
        // The preview is drawn at 9:16, so its height follows from its width; a 312 dp wide
        // preview is about 554.7 dp tall.
        val height = width * 16f / 9f
        // Turns fractions of the preview into pixels and drags 60 px right and 80 px up in two
        // moves, so movement is reported between down and up.
        fun drag(fx: Float, fy: Float) {
            rule.onRoot().performTouchInput {
                val start = Offset(left + fx * width, top + fy * height)
                down(start); moveTo(start + Offset(30f, -40f)); moveTo(start + Offset(60f, -80f)); up()
            }
            settle()
        }
        // 20% across and 83% down hits the track group, whose default Y is 0.82, so the group
        // moves and the background offset stays 0.
        drag(0.2f, 0.83f)
        assertNotEquals(0.82f, vm.config.value.trackGroupY)
        assertEquals(0f, vm.config.value.bgOffsetX)
        // Near the top right no overlay is hit, so the drag pans the background instead and the
        // rightward move gives a positive X offset.
        drag(0.85f, 0.25f)
        assertTrue(vm.config.value.bgOffsetX > 0f)
        // The two reset buttons put the background offset back to 0 and the track group back to Y
        // 0.82.
        click("🔍 Resim Dön/Sıfırla")
        click("🔄 Parça Blok")
        assertEquals(0f to 0.82f, vm.config.value.bgOffsetX to vm.config.value.trackGroupY)
    }
}
