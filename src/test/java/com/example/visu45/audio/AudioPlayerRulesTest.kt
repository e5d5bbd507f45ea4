/*
 * The rules the audio jobs rest on: late metadata of a track no longer selected is dropped, a
 * source that cannot be opened stops the old playback without playing, and togglePlayPause with
 * nothing loaded starts the uri, else a non-blank url.
 */
package com.example.visu45.audio

import android.app.Application
import android.media.MediaMetadataRetriever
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
import org.robolectric.shadows.ShadowMediaMetadataRetriever

@RunWith(AndroidJUnit4::class)
class AudioPlayerRulesTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val song = Uri.parse("content://media/external/audio/media/7")

    @Test
    fun lateMetadataOfATrackNoLongerSelectedIsDropped() {
        ShadowMediaMetadataRetriever.addMetadata(song.toString(), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Eski")
        val mainLooper = shadowOf(Looper.getMainLooper())
        // Tags read so fast that they land while the file is still selected are not late: try a new view model.
        val vm = generateSequence { StudioViewModel(app) }.first { it.selectLocalAudio(song); it.config.value.trackArtist == "" }
        // The tags have been read once their update waits on the main looper; a URL is selected meanwhile.
        waitFor { !mainLooper.isIdle }
        vm.updateUrlInput(AudioFixtures.URL)
        vm.loadAudioUrl()
        mainLooper.runOneTask()
        assertEquals("", vm.config.value.trackArtist)
        waitFor { mainLooper.idle(); vm.config.value.trackTitle == "song.wav" }
        assertEquals("", vm.config.value.trackArtist)
        vm.player.release()
    }

    @Test
    fun sourceThatCannotBeOpenedStopsTheOldOneAndDoesNotPlay() {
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
    fun toggleWithNothingLoadedStartsTheUriElseANonBlankUrl() {
        AudioFixtures.realTimeSink()
        AudioFixtures.serve(song.toString())
        val player = AudioVisualizerPlayer(app)
        player.togglePlayPause(null, " ")
        Thread.sleep(200)
        assertFalse(player.isPlaying.value)

        // Only the uri is served, so playing shows the uri was chosen over the url.
        player.togglePlayPause(song, AudioFixtures.URL)
        waitFor { player.isPlaying.value }
        player.release()
    }
}
