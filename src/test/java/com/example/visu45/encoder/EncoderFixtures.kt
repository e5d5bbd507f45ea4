/*
 * The device's part for the export tests: video and AAC encoders that record what they get, a PCM
 * track served for an audio source, a solid PNG, the gallery's output stream, and a reader for the
 * NV12 frames the engine encodes.
 */
package com.example.visu45.encoder

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaCrypto
import android.media.MediaFormat
import android.net.Uri
import android.provider.MediaStore
import android.view.Surface
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.roundToInt
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/**
 * The device's encoders: they record their formats, the video frames and the PCM bytes they get,
 * and emit the marker "video" or "audio" per sample, which the shadow muxer writes to its file.
 */
internal class FakeEncoders(videoInputSize: Int = 720 * 1280 * 3 / 2, failAudio: Boolean = false) {
    val formats = HashMap<String, MediaFormat>()
    @Volatile var videoFrames = 0
    @Volatile var audioBytes = 0
    @Volatile var firstFrame: ByteArray? = null
    @Volatile var lastFrame: ByteArray? = null

    init {
        add(MediaFormat.MIMETYPE_VIDEO_AVC, videoInputSize) { if (videoFrames++ == 0) firstFrame = it; lastFrame = it }
        add(MediaFormat.MIMETYPE_AUDIO_AAC, 4096) { check(!failAudio) { "AAC encoder broke" }; audioBytes += it.size }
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

/** Serves 8 kHz mono PCM16 (a 110 Hz tone) and its duration for uri, as the device's extractor does for a WAV file. */
internal fun serveTone(context: Context, uri: Uri, seconds: Int) {
    val pcm = ByteBuffer.allocate(8000 * seconds * 2).order(ByteOrder.LITTLE_ENDIAN)
    for (i in 0 until 8000 * seconds) pcm.putShort((sin(i * 2 * Math.PI * 110 / 8000) * 20000).toInt().toShort())
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(context, uri), MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 8000, 1).apply {
        setLong(MediaFormat.KEY_DURATION, seconds * 1_000_000L)
    }, pcm.array())
}

/** A 90x160 PNG filled with color. */
internal fun solidPng(color: Int): ByteArray = ByteArrayOutputStream().also {
    Bitmap.createBitmap(90, 160, Bitmap.Config.ARGB_8888).apply { eraseColor(color) }.compress(Bitmap.CompressFormat.PNG, 100, it)
}.toByteArray()

/** Plays the gallery's part: the video row inserted as number id gets this stream. */
internal fun galleryStream(context: Context, id: Int = 1) = ByteArrayOutputStream().also {
    shadowOf(context.contentResolver).registerOutputStream(Uri.parse("${MediaStore.Video.Media.EXTERNAL_CONTENT_URI}/$id"), it)
}

/** How many samples of the given marker ("video" or "audio") the muxer wrote. */
internal fun ByteArrayOutputStream.samples(marker: String) = toString(Charsets.US_ASCII.name()).windowed(5, 5).count { it == marker }

/** The colour at (x, y) of a 720x1280 NV12 frame, converted back to RGB as a player shows it. */
internal fun ByteArray.rgbAt(x: Int, y: Int): Int {
    val luma = 1.164 * ((this[y * 720 + x].toInt() and 0xFF) - 16)
    val uv = 720 * 1280 + (y / 2) * 720 + x / 2 * 2
    val u = (this[uv].toInt() and 0xFF) - 128
    val v = (this[uv + 1].toInt() and 0xFF) - 128
    fun c(value: Double) = value.roundToInt().coerceIn(0, 255)
    return Color.rgb(c(luma + 1.596 * v), c(luma - 0.813 * v - 0.391 * u), c(luma + 2.018 * u))
}

/** Whether two colours differ by at most tolerance in each channel. */
internal fun near(a: Int, b: Int, tolerance: Int = 16) =
    listOf(Color::red, Color::green, Color::blue).all { kotlin.math.abs(it(a) - it(b)) <= tolerance }
