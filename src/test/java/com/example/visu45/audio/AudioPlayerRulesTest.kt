package com.example.visu45.audio

import android.app.Application
import android.net.Uri
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.visu45.audio.AudioFixtures.waitFor
import com.example.visu45.ui.screens.StudioViewModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

/** The rules the audio jobs rest on. */
@RunWith(AndroidJUnit4::class)
class AudioPlayerRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val song = Uri.parse("content://media/external/audio/media/7")

    @Test
    fun lateMetadataOfATrackNoLongerSelectedIsDropped() {
        AudioFixtures.serve(song.toString(), title = "Eski Parça", artist = "Eski")
        val vm = StudioViewModel(app)
        val mainLooper = shadowOf(Looper.getMainLooper())
        vm.selectLocalAudio(song)
        // The tags are read; their update waits on the main looper while a URL is selected.
        waitFor { !mainLooper.isIdle }
        vm.updateUrlInput(AudioFixtures.URL)
        vm.loadAudioUrl()
        mainLooper.runOneTask()
        assertEquals("", vm.config.value.trackTitle)
        waitFor { mainLooper.idle(); vm.config.value.trackTitle == "song.wav" }
        vm.player.release()
    }

    @Test
    fun sourceThatCannotBeOpenedReplacesPlaybackWithoutPlaying() {
        val played = AudioFixtures.realTimeSink()
        AudioFixtures.serve(song.toString())
        val player = AudioVisualizerPlayer(app)
        player.playUri(song)
        waitFor { player.isPlaying.value }

        player.playUri(Uri.parse("content://media/external/audio/media/404"))
        Thread.sleep(300)
        val bytes = played.get()
        Thread.sleep(200)
        assertFalse(player.isPlaying.value)
        assertEquals(bytes, played.get())
    }

    @Test
    fun toggleWithNothingLoadedStartsTheSelectedSourceOnly() {
        AudioFixtures.realTimeSink()
        AudioFixtures.serve(AudioFixtures.URL)
        val player = AudioVisualizerPlayer(app)
        player.togglePlayPause(null, " ")
        Thread.sleep(200)
        assertFalse(player.isPlaying.value)

        player.togglePlayPause(null, AudioFixtures.URL)
        waitFor { player.isPlaying.value }
        player.release()
    }
}
