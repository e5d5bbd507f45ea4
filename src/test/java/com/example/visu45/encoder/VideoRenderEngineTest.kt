package com.example.visu45.encoder

import android.content.Context
import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import android.view.Surface
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.visu45.model.BackgroundEffect
import com.example.visu45.model.ExportDuration
import com.example.visu45.model.ExportQuality
import com.example.visu45.model.VisualizerConfig
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.sin
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** The device's encoders: they record their formats and the frames they get and emit a marker per sample. */
internal class FakeEncoders(videoInputSize: Int = 720 * 1280 * 3 / 2, failAudio: Boolean = false) {
    val formats = HashMap<String, MediaFormat>()
    @Volatile var videoFrames = 0
    @Volatile var firstFrame: ByteArray? = null

    init {
        add(MediaFormat.MIMETYPE_VIDEO_AVC, videoInputSize) { if (videoFrames++ == 0) firstFrame = it }
        add(MediaFormat.MIMETYPE_AUDIO_AAC, 4096) { check(!failAudio) { "AAC encoder broke" } }
    }

    private fun add(mime: String, inputSize: Int, onInput: (ByteArray) -> Unit) =
        ShadowMediaCodec.addEncoder(mime, ShadowMediaCodec.CodecConfig(inputSize, 8, object : ShadowMediaCodec.CodecConfig.Codec {
            override fun process(input: ByteBuffer, output: ByteBuffer) {
                if (!input.hasRemaining()) return
                onInput(ByteArray(input.remaining()).also { input.get(it) })
                output.put(mime.substring(0, 5).toByteArray())
            }

            override fun onConfigured(format: MediaFormat, surface: Surface?, crypto: MediaCrypto?, flags: Int) {
                formats[mime] = format
            }
        }))
}

/** Serves an 8 kHz mono PCM track (a 110 Hz tone) for uri, as the device's extractor would for a WAV file. */
internal fun addToneTrack(context: Context, uri: Uri, seconds: Int) {
    val pcm = ByteBuffer.allocate(8000 * seconds * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until 8000 * seconds) pcm.putShort((sin(i * 2 * Math.PI * 110 / 8000) * 20000).toInt().toShort())
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri), MediaFormat.createAudioFormat("audio/raw", 8000, 1), pcm.array())
}

/** Plays the gallery's part: the first video row the engine inserts gets this stream. */
internal fun galleryStream(context: Context) = ByteArrayOutputStream().also {
    shadowOf(context.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/1"), it)
}

@RunWith(AndroidJUnit4::class)
class VideoRenderEngineTest {
    private val context = ApplicationProvider.getApplicationContext<Context>()
    private val song = Uri.parse("file:///sdcard/Music/song.wav")
    private val base = VisualizerConfig(exportQuality = ExportQuality.HD_720P, backgroundEffect = BackgroundEffect.NONE)

    private fun render(config: VisualizerConfig): VideoRenderResult? {
        var result: VideoRenderResult? = null
        runBlocking { VideoRenderEngine(context).renderReelsVideo(config, {}) { result = it } }
        return result
    }

    @Test
    fun fullTrackLastsAsLongAsTheAudioOr30sWithout() {
        addToneTrack(context, song, 2)
        val withAudio = FakeEncoders()
        galleryStream(context)
        val result = render(base.copy(audioUri = song, exportDuration = ExportDuration.FULL_TRACK))!!
        assertEquals(60, withAudio.videoFrames)
        assertEquals(true, result.audioAttached)

        ShadowMediaCodec.clearCodecs()
        val noAudio = FakeEncoders()
        val start = System.currentTimeMillis()
        render(base.copy(exportDuration = ExportDuration.FULL_TRACK))
        println("900 frames took ${System.currentTimeMillis() - start} ms")
        assertEquals(900, noAudio.videoFrames)
    }

    @Test
    fun audioThatCannotBeEncodedLeavesTheVideoWithoutSound() {
        addToneTrack(context, song, 2)
        val encoders = FakeEncoders(failAudio = true)
        val gallery = galleryStream(context)
        val result = render(base.copy(audioUri = song, exportDuration = ExportDuration.FULL_TRACK))!!
        assertEquals(true, result.hadAudioSource)
        assertEquals(false, result.audioAttached)
        assertEquals(60, encoders.videoFrames)
        assertEquals(60 * 5, gallery.size())
    }

    @Test
    fun failingVideoEncoderGivesNull() {
        FakeEncoders(videoInputSize = 16)
        galleryStream(context)
        assertNull(render(base.copy(exportDuration = ExportDuration.REELS_15)))
    }
}
