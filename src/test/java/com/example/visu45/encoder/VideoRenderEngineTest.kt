/*
 * The rules of VideoRenderEngine (job 12): the length chosen for FULL_TRACK with and without audio,
 * the whole track's length on a cut's timeline, a video saved without sound when the audio fails,
 * and null when the video encoder fails. The fixed lengths and the whole path are in
 * VideoExportJobTest.
 */
package com.example.visu45.encoder

import android.content.Context
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.visu45.model.BackgroundEffect
import com.example.visu45.model.ExportDuration
import com.example.visu45.model.ExportQuality
import com.example.visu45.model.VisualizerConfig
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class VideoRenderEngineTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val song = Uri.parse("file:///sdcard/Music/song.wav")
    private val base = VisualizerConfig(exportQuality = ExportQuality.HD_720P, backgroundEffect = BackgroundEffect.NONE, exportDuration = ExportDuration.FULL_TRACK)

    private fun render(config: VisualizerConfig): VideoRenderResult? {
        var result: VideoRenderResult? = null
        runBlocking { VideoRenderEngine(context).renderReelsVideo(config, {}) { result = it } }
        return result
    }

    @Test
    fun fullTrackLastsAsLongAsTheAudioOr30sWithout() {
        serveTone(context, song, 2)
        val withAudio = FakeEncoders()
        galleryStream(context, 1)
        val result = render(base.copy(audioUri = song))!!
        assertEquals(true to true, result.hadAudioSource to result.audioAttached)
        assertEquals(60, withAudio.videoFrames)
        assertEquals(2 * 8000 * 2, withAudio.audioBytes)

        val noAudio = FakeEncoders()
        galleryStream(context, 2)
        assertEquals(false, render(base)!!.hadAudioSource)
        assertEquals(900, noAudio.videoFrames)
    }

    @Test
    fun aCutsTimelineShowsTheWholeTracksLength() {
        // Two songs alike in their first 15 s but 16 s and 30 s long: the last frames of their 15 s cuts differ.
        val lastFrames = listOf(16, 30).mapIndexed { index, seconds ->
            val uri = Uri.parse("file:///sdcard/Music/song$seconds.wav")
            serveTone(context, uri, seconds)
            val encoders = FakeEncoders()
            galleryStream(context, index + 1)
            render(base.copy(audioUri = uri, exportDuration = ExportDuration.REELS_15))!!
            encoders.lastFrame!!
        }
        assertFalse(lastFrames[0].contentEquals(lastFrames[1]))
    }

    @Test
    fun audioThatFailsLeavesTheVideoWithoutSound() {
        serveTone(context, song, 2)
        val encoders = FakeEncoders(failAudio = true)
        val gallery = galleryStream(context)
        val result = render(base.copy(audioUri = song))!!
        assertEquals(true to false, result.hadAudioSource to result.audioAttached)
        assertEquals(60 to 0, gallery.samples("video") to gallery.samples("audio"))

        // A URL that nothing can decode: the video keeps its fixed length, without sound.
        val undecodable = FakeEncoders()
        galleryStream(context, 2)
        val fromUrl = render(base.copy(audioUrl = "http://127.0.0.1:8080/broken.mp3", exportDuration = ExportDuration.REELS_15))!!
        assertEquals(true to false, fromUrl.hadAudioSource to fromUrl.audioAttached)
        assertEquals(450, undecodable.videoFrames)
    }

    @Test
    fun failingVideoEncoderGivesNull() {
        FakeEncoders(videoInputSize = 16)
        galleryStream(context)
        assertNull(render(base.copy(exportDuration = ExportDuration.REELS_15)))
    }
}
