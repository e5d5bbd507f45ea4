package com.example.visu45.audio

import android.app.Activity
import android.content.Intent
import android.media.AudioTrack
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.net.Uri
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.locks.LockSupport
import kotlin.math.PI
import kotlin.math.sin
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioTrack
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource

/** The device's part for the player tests: a "WAV" track, its tags, and a real-time sound card. */
object AudioFixtures {
    const val URL = "http://127.0.0.1:8080/music/song.wav"
    private const val SECONDS = 4
    private const val BYTES_PER_SECOND = 44_100 * 4

    /** 44.1 kHz stereo PCM16: a 70 Hz tone whose level beats twice a second. */
    private val pcm: ByteArray by lazy {
        val frames = 44_100 * SECONDS
        val buf = ByteBuffer.allocate(frames * 4).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until frames) {
            val t = i / 44_100.0
            val level = if ((t * 2) % 1.0 < 0.25) 0.9 else 0.15
            val s = (sin(2 * PI * 70 * t) * level * 32767).toInt().toShort()
            buf.putShort(s).putShort(s)
        }
        buf.array()
    }

    /** Serves [source] (a Uri string or URL) to MediaExtractor as raw PCM and its tags to MediaMetadataRetriever. */
    fun serve(source: String, title: String? = null, artist: String? = null) {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44_100, 2)
        format.setLong(MediaFormat.KEY_DURATION, SECONDS * 1_000_000L)
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(source), format, pcm)
        title?.let { ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_TITLE, it) }
        artist?.let { ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(source), MediaMetadataRetriever.METADATA_KEY_ARTIST, it) }
    }

    /** Makes each AudioTrack write take as long as its samples last, as a device does; counts the bytes played. */
    fun realTimeSink(): AtomicLong {
        val played = AtomicLong()
        ShadowAudioTrack.addAudioDataListener { _: AudioTrack, data: ByteArray, _ ->
            played.addAndGet(data.size.toLong())
            LockSupport.parkNanos(data.size * 1_000_000_000L / BYTES_PER_SECOND)
        }
        return played
    }

    /** Answers the GetContent picker that the activity started last with [uri]. */
    fun answerPicker(activity: Activity, uri: Uri) {
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    fun waitFor(timeoutMs: Long = 5_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in $timeoutMs ms" }
            Thread.sleep(10)
        }
    }
}
