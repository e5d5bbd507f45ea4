/*
 * The device's part for the audio tests, served through Robolectric's media shadows: a 4 s "WAV"
 * track with its tags, a sound card that plays in real time, and the system picker's answer.
 */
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

object AudioFixtures {
    const val URL = "http://127.0.0.1:8080/music/song.wav"
    private const val BYTES_PER_SECOND = 44_100 * 4

    /** 4 s of 44.1 kHz stereo PCM16: a 70 Hz tone whose level beats twice a second. */
    private val pcm: ByteArray by lazy {
        val buf = ByteBuffer.allocate(4 * BYTES_PER_SECOND).order(ByteOrder.LITTLE_ENDIAN)
        for (i in 0 until 4 * 44_100) {
            val t = i / 44_100.0
            val s = (sin(2 * PI * 70 * t) * (if ((t * 2) % 1.0 < 0.25) 0.9 else 0.15) * 32767).toInt().toShort()
            buf.putShort(s).putShort(s)
        }
        buf.array()
    }

    /** Serves [source] (a Uri string or a URL) to MediaExtractor as the WAV's PCM track, and its tags. */
    fun serve(source: String, title: String? = null, artist: String? = null) {
        val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, 44_100, 2)
        format.setLong(MediaFormat.KEY_DURATION, 4_000_000L)
        val dataSource = DataSource.toDataSource(source)
        ShadowMediaExtractor.addTrack(dataSource, format, pcm)
        title?.let { ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_TITLE, it) }
        artist?.let { ShadowMediaMetadataRetriever.addMetadata(dataSource, MediaMetadataRetriever.METADATA_KEY_ARTIST, it) }
    }

    /** Makes each AudioTrack write last as long as its samples, as on a device; counts the bytes played. */
    fun realTimeSink(): AtomicLong {
        val played = AtomicLong()
        ShadowAudioTrack.addAudioDataListener { _: AudioTrack, data: ByteArray, _ ->
            played.addAndGet(data.size.toLong())
            LockSupport.parkNanos(data.size * 1_000_000_000L / BYTES_PER_SECOND)
        }
        return played
    }

    /** Answers the GetContent picker that [activity] started last with [uri]. */
    fun answerPicker(activity: Activity, uri: Uri) {
        val shadow = shadowOf(activity)
        shadow.receiveResult(shadow.nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    /** Polls [condition] (which may also step the test's clocks) until it holds; the player works on its own thread. */
    fun waitFor(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "condition not met in 10 s" }
            Thread.sleep(10)
        }
    }
}
