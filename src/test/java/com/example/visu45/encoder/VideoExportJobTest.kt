/*
 * Job 12 through MainActivity: with a picked WAV and background, 15 s at 720p, "🎬 ... Render Et"
 * shows the progress, ignores a second tap and ends with the gallery toast; the encoders and the
 * muxer's file hold 15 s of 720x1280 frames and the AAC track, and the first frame shows the
 * background and the track overlay.
 */
package com.example.visu45.encoder

import android.content.Context
import android.graphics.Color
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.visu45.MainActivity
import com.example.visu45.audio.AudioFixtures
import com.example.visu45.model.ExportDuration
import com.example.visu45.model.ExportQuality
import com.example.visu45.ui.screens.StudioViewModel
import java.io.ByteArrayInputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w600dp-h2400dp")
class VideoExportJobTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val renderButton = "🎬 1080x1920 (TikTok/Reels) Video Render Et (MP4 Video + Ses)"

    /** Steps the compose clock and the main looper, leaving the render thread time, until condition holds. */
    private fun waitUntil(timeoutMs: Long = 5_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            rule.mainClock.advanceTimeBy(32)
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(50)
        }
    }

    private fun shows(text: String) = rule.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    private fun click(text: String) {
        rule.onNodeWithText(text, useUnmergedTree = true).performClick()
        rule.mainClock.advanceTimeBy(100)
    }

    /** Taps button and answers the GetContent picker it starts with uri. */
    private fun pick(button: String, uri: Uri) {
        click(button)
        AudioFixtures.answerPicker(rule.activity, uri)
    }

    @Test
    fun renderSavesA15s720pReelWithSoundToTheGallery() {
        rule.mainClock.autoAdvance = false
        val encoders = FakeEncoders()
        val gallery = galleryStream(app)
        val wav = Uri.parse("content://media/external/audio/media/9")
        serveTone(app, wav, 16)
        val png = Uri.parse("content://media/external/images/media/3")
        val orange = Color.rgb(255, 128, 0)
        shadowOf(app.contentResolver).registerInputStream(png, ByteArrayInputStream(solidPng(orange)))

        click(ExportDuration.REELS_15.displayName)
        click(ExportQuality.HD_720P.displayName)
        pick("🖼️ BG Resim", png)
        pick("📁 Cihazdan", wav)
        val viewModel = ViewModelProvider(rule.activity)[StudioViewModel::class.java]
        waitUntil { viewModel.bgBitmap.value != null && viewModel.config.value.audioUri == wav }
        click(renderButton)
        waitUntil { shows("720x1280 Full HD ses & video render ediliyor") }
        click(renderButton)
        waitUntil(120_000) { ShadowToast.shownToastCount() > 0 }

        assertEquals(1, ShadowToast.shownToastCount())
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("🎬 Reels Videosu Galeriye Kaydedildi:\nMovies/Visu45/"))
        val row = shadowOf(app.contentResolver).insertStatements.single().contentValues
        assertEquals("Movies/Visu45", row.getAsString(MediaStore.Video.Media.RELATIVE_PATH))
        val video = encoders.formats.getValue(MediaFormat.MIMETYPE_VIDEO_AVC)
        assertEquals(720 to 1280, video.getInteger(MediaFormat.KEY_WIDTH) to video.getInteger(MediaFormat.KEY_HEIGHT))
        assertEquals(8_000_000, video.getInteger(MediaFormat.KEY_BIT_RATE))
        assertEquals(450, gallery.samples("video"))
        assertTrue(gallery.samples("audio") > 0)
        // The AAC encoder got the WAV cut to the video's 15 s.
        assertEquals(15 * 8000 * 2, encoders.audioBytes)

        // The first frame: the orange background under the 44 % dim layer, the white title text of the track overlay.
        val frame = encoders.firstFrame!!
        val dimmed = Color.rgb(143, 72, 0)
        assertTrue(listOf(60 to 60, 660 to 60, 60 to 700, 660 to 700).count { (x, y) -> near(frame.rgbAt(x, y), dimmed) } >= 3)
        assertTrue((1050 until 1120).any { y -> (40 until 560).any { x -> Color.red(frame.rgbAt(x, y)) > 220 && Color.blue(frame.rgbAt(x, y)) > 220 } })
    }
}
