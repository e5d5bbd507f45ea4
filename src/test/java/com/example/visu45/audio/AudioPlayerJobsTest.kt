package com.example.visu45.audio

import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.visu45.MainActivity
import com.example.visu45.audio.AudioFixtures.waitFor
import com.example.visu45.ui.screens.StudioViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

/** Jobs 2-4 through MainActivity: local file, URL, play/pause with ON_STOP. */
@RunWith(AndroidJUnit4::class)
class AudioPlayerJobsTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    private val song = Uri.parse("content://media/external/audio/media/7")

    private fun viewModel() = ViewModelProvider(rule.activity)[StudioViewModel::class.java]

    private fun waitForText(text: String) =
        rule.waitUntil(5_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun pickSong() {
        AudioFixtures.serve(song.toString(), title = "Gece Yarısı", artist = "Mavi Dalga")
        rule.onNodeWithText("📁 Cihazdan").performClick()
        AudioFixtures.answerPicker(rule.activity, song)
        waitForText("⏸ Duraklat")
    }

    @Test
    fun localFilePlaysWithTagsSpectrumAndTimeline() {
        val played = AudioFixtures.realTimeSink()
        pickSong()
        waitForText("Gece Yarısı")
        rule.onNodeWithText("Mavi Dalga").assertExists()
        val player = viewModel().player
        waitFor { player.playbackPositionMs.value > 300 && player.bassFrequency.value > 0f }
        assertTrue(player.fftData.value.any { it > 0f })
        assertEquals(4_000L, player.trackDurationMs.value)
        assertTrue(played.get() > 0)
    }

    @Test
    fun urlPlaysWithItsFileNameAsTitle() {
        AudioFixtures.realTimeSink()
        AudioFixtures.serve(AudioFixtures.URL)
        rule.onNodeWithText("🌐 Yükle").performClick()
        assertEquals("", viewModel().config.value.audioUrl)

        rule.onNodeWithText("Direkt MP3 URL Bağlantısı").performTextInput(AudioFixtures.URL)
        rule.onNodeWithText("🌐 Yükle").performClick()
        waitForText("⏸ Duraklat")
        waitForText("song.wav")
        assertEquals(AudioFixtures.URL, viewModel().config.value.audioUrl)
    }

    @Test
    fun playPauseTogglesAndStoppingPauses() {
        AudioFixtures.realTimeSink()
        pickSong()
        val player = viewModel().player
        rule.onNodeWithText("⏸ Duraklat").performClick()
        waitForText("▶ Önizle")
        val position = player.playbackPositionMs.value
        Thread.sleep(200)
        assertEquals(position, player.playbackPositionMs.value)

        rule.onNodeWithText("▶ Önizle").performClick()
        waitForText("⏸ Duraklat")
        waitFor { player.playbackPositionMs.value > position }

        rule.activityRule.scenario.moveToState(Lifecycle.State.CREATED)
        assertFalse(player.isPlaying.value)
    }
}
