/*
 * Jobs 2-4 through MainActivity: a local file picked with "📁 Cihazdan", a URL loaded with
 * "🌐 Yükle", and the Play/Pause button with ON_STOP.
 */
package com.example.visu45.audio

import android.net.Uri
import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.visu45.MainActivity
import com.example.visu45.ui.screens.StudioViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(AndroidJUnit4::class)
@Config(qualifiers = "w360dp-h1600dp")
class AudioPlayerJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()

    private val song = Uri.parse("content://media/external/audio/media/7")
    /**
     * A getter, so each use asks ViewModelProvider for the activity's StudioViewModel; for the
     * same activity that is the one instance the screen itself uses.
     */
    private val viewModel get() = ViewModelProvider(rule.activity)[StudioViewModel::class.java]

    // The preview animates on every frame, so the clock is stepped by hand.
    @Before fun stepClockByHand() { rule.mainClock.autoAdvance = false }

    /** Steps the compose clock and the main looper until [condition] holds. */
    private fun waitUntil(condition: () -> Boolean) = AudioFixtures.waitFor {
        // Each poll moves the compose clock by 32 ms and runs what is queued on the main looper,
        // so recompositions and posted player updates land before condition is checked.
        rule.mainClock.advanceTimeBy(32)
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /**
     * True when at least one node of the merged tree has exactly this text; unlike assertExists it
     * does not throw when there is none, so it can be polled.
     */
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()

    private fun pick(uri: Uri, title: String, artist: String) {
        // The track and its tags are served before the picker answers, so the player can open the
        // uri as soon as the activity gets it.
        AudioFixtures.serve(uri.toString(), title, artist)
        rule.onNodeWithText("📁 Cihazdan").performClick()
        AudioFixtures.answerPicker(rule.activity, uri)
        // Waits for playback to start and for both tags to appear on screen.
        waitUntil { shows("⏸ Duraklat") && shows(title) && shows(artist) }
    }

    @Test
    fun pickedFilePlaysWithTagsSpectrumAndTimeline() {
        // Installed before playback so every AudioTrack write is counted and paced as on a device.
        val played = AudioFixtures.realTimeSink()
        pick(song, "Gece Yarısı", "Mavi Dalga")
        val player = viewModel.player
        // A position past 300 ms shows the clock running; a positive bass frequency shows the
        // analysis has seen the beating 70 Hz tone.
        waitUntil { player.playbackPositionMs.value > 300 && player.bassFrequency.value > 0f }
        assertTrue(player.fftData.value.any { it > 0f })
        // The served track's KEY_DURATION of 4_000_000 µs is reported as 4000 ms.
        assertEquals(4_000L, player.trackDurationMs.value)
        assertTrue(played.get() > 0)

        // A second pick while the first track plays must reach the playing state again, now with
        // the new tags.
        pick(Uri.parse("content://media/external/audio/media/8"), "İkinci Parça", "Başka Sanatçı")
    }

    @Test
    fun urlPlaysWithItsFileNameAsTitleAndBlankChangesNothing() {
        AudioFixtures.realTimeSink()
        // Served before any tap, so only the empty URL field can keep the first tap from loading
        // it.
        AudioFixtures.serve(AudioFixtures.URL)
        rule.onNodeWithText("🌐 Yükle").performClick()
        assertEquals("", viewModel.config.value.audioUrl)
        assertFalse(viewModel.player.isPlaying.value)

        rule.onNodeWithText("Direkt MP3 URL Bağlantısı").performTextInput(AudioFixtures.URL)
        rule.onNodeWithText("🌐 Yükle").performClick()
        // The title shown is the URL's file name, song.wav.
        waitUntil { shows("⏸ Duraklat") && shows("song.wav") }
    }

    @Test
    fun playPausePausesAndResumesAndStoppingPauses() {
        AudioFixtures.realTimeSink()
        pick(song, "Gece Yarısı", "Mavi Dalga")
        val player = viewModel.player
        rule.onNodeWithText("⏸ Duraklat").performClick()
        waitUntil { shows("▶ Önizle") }
        // The 50 ms let any position update still in flight land; the position must then stay put
        // for 200 ms.
        Thread.sleep(50)
        val position = player.playbackPositionMs.value
        Thread.sleep(200)
        assertEquals(position, player.playbackPositionMs.value)

        rule.onNodeWithText("▶ Önizle").performClick()
        // Resuming must move the position beyond where it paused.
        waitUntil { shows("⏸ Duraklat") && player.playbackPositionMs.value > position }

        // Moving the activity back to CREATED sends ON_STOP; the player must report not playing at
        // once, with no waiting.
        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(player.isPlaying.value)
    }
}
