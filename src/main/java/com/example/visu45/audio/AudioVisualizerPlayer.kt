/*
 * Plays one audio source at a time (a picked content Uri or a URL) for the live preview. A worker
 * thread decodes it with MediaExtractor + MediaCodec to PCM, writes the PCM to an AudioTrack and
 * feeds the same PCM to a RhythmSpectrumAnalyzer, whose bands and bass pulse are published as
 * fftData and bassFrequency next to the play state, the position and the track duration.
 */
package com.example.visu45.audio

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import kotlin.concurrent.thread
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * All flows are written from the worker thread; a worker that has been replaced or released
 * publishes nothing more and frees its codec, extractor and track on its way out.
 */
class AudioVisualizerPlayer(private val context: Context) {

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    private val _fftData = MutableStateFlow(FloatArray(RhythmSpectrumAnalyzer.DEFAULT_BANDS))
    val fftData: StateFlow<FloatArray> = _fftData.asStateFlow()

    /**
     * The analyzer's smoothed bass pulse, in 0..1.
     */
    private val _bassFrequency = MutableStateFlow(0f)
    val bassFrequency: StateFlow<Float> = _bassFrequency.asStateFlow()

    private val _playbackPositionMs = MutableStateFlow(0L)
    val playbackPositionMs: StateFlow<Long> = _playbackPositionMs.asStateFlow()

    /**
     * 0 while unknown: the track format had no duration or nothing is loaded.
     */
    private val _trackDurationMs = MutableStateFlow(0L)
    val trackDurationMs: StateFlow<Long> = _trackDurationMs.asStateFlow()

    /**
     * The thread playing the current source; any other worker sees it is no longer current and
     * stops.
     */
    @Volatile
    private var worker: Thread? = null

    @Volatile
    private var paused = false

    fun playUri(uri: Uri) = play { it.setDataSource(context, uri, null) }

    fun playUrl(url: String) = play { it.setDataSource(url) }

    /**
     * Starts the selected source (uri, else a non-blank url) when nothing is playing or paused,
     * for example before the first play or after the track ended; otherwise pauses or resumes.
     */
    fun togglePlayPause(uri: Uri?, url: String?) {
        when {
            worker?.isAlive != true -> if (uri != null) playUri(uri) else if (!url.isNullOrBlank()) playUrl(url)
            paused -> paused = false
            else -> pause()
        }
    }

    fun pause() = synchronized(this) {
        paused = true
        _isPlaying.value = false
    }

    fun release() = synchronized(this) {
        worker = null
        _isPlaying.value = false
    }

    /**
     * Replaces the current worker at once; the old one stops after its current buffer, so a
     * source that is slow to open never blocks the caller.
     */
    private fun play(open: (MediaExtractor) -> Unit) = synchronized(this) {
        paused = false
        _isPlaying.value = false
        _playbackPositionMs.value = 0L
        _trackDurationMs.value = 0L
        // Assigned before start, so the new thread already sees itself as current.
        val next = thread(start = false, name = "AudioVisualizerPlayer") { decodeAndPlay(open) }
        worker = next
        next.start()
    }

    private fun isCurrent() = worker === Thread.currentThread()

    private fun publish(block: () -> Unit) = synchronized(this) { if (isCurrent()) block() }

    private fun decodeAndPlay(open: (MediaExtractor) -> Unit) {
        val extractor = MediaExtractor()
        var codec: MediaCodec? = null
        var track: AudioTrack? = null
        try {
            open(extractor)
            val index = (0 until extractor.trackCount).first {
                extractor.getTrackFormat(it).getString(MediaFormat.KEY_MIME)?.startsWith("audio/") == true
            }
            val format = extractor.getTrackFormat(index)
            extractor.selectTrack(index)
            if (format.containsKey(MediaFormat.KEY_DURATION)) {
                publish { _trackDurationMs.value = format.getLong(MediaFormat.KEY_DURATION) / 1000L }
            }
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
            codec.configure(format, null, null, 0)
            codec.start()

            val analyzer = RhythmSpectrumAnalyzer()
            val onFrame = { _: Long, bands: FloatArray, bassPulse: Float ->
                publish {
                    _fftData.value = bands
                    _bassFrequency.value = bassPulse
                }
            }
            val info = MediaCodec.BufferInfo()
            var outputFormat = format
            var inputDone = false
            var framesPlayed = 0L
            while (isCurrent()) {
                if (!inputDone) {
                    val inIndex = codec.dequeueInputBuffer(10_000L)
                    if (inIndex >= 0) {
                        val input = codec.getInputBuffer(inIndex)!!
                        input.clear()
                        val size = extractor.readSampleData(input, 0)
                        if (size < 0) {
                            codec.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                            inputDone = true
                        } else {
                            // Timestamps are not used: the position is counted from the frames
                            // played.
                            codec.queueInputBuffer(inIndex, 0, size, 0L, 0)
                            extractor.advance()
                        }
                    }
                }
                val outIndex = codec.dequeueOutputBuffer(info, 10_000L)
                if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) outputFormat = codec.outputFormat
                if (outIndex < 0) continue

                // Rate, channels and encoding come from the decoder's output when it names them,
                // else from the track format; the encoding defaults to PCM16.
                val sampleRate = outputFormat.intOr(MediaFormat.KEY_SAMPLE_RATE, format.intOr(MediaFormat.KEY_SAMPLE_RATE, 44100))
                val channels = outputFormat.intOr(MediaFormat.KEY_CHANNEL_COUNT, format.intOr(MediaFormat.KEY_CHANNEL_COUNT, 2))
                val encoding = outputFormat.intOr(MediaFormat.KEY_PCM_ENCODING, format.intOr(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT))
                if (track == null) {
                    analyzer.configure(sampleRate, channels)
                    track = openTrack(sampleRate, channels, encoding)
                    track.play()
                }
                if (paused) {
                    track.pause()
                    while (paused && isCurrent()) Thread.sleep(20L)
                    // Replaced or released while paused: the old track must not sound again.
                    if (!isCurrent()) break
                    track.play()
                }
                publish { _isPlaying.value = !paused }

                val pcm = codec.getOutputBuffer(outIndex)!!
                pcm.position(info.offset)
                pcm.limit(info.offset + info.size)
                if (encoding == AudioFormat.ENCODING_PCM_FLOAT) analyzer.feedPcmFloat(pcm, onFrame) else analyzer.feedPcm16(pcm, onFrame)
                track.write(pcm, info.size, AudioTrack.WRITE_BLOCKING)
                codec.releaseOutputBuffer(outIndex, false)

                val bytesPerFrame = channels * if (encoding == AudioFormat.ENCODING_PCM_FLOAT) 4 else 2
                framesPlayed += info.size / bytesPerFrame
                publish { _playbackPositionMs.value = framesPlayed * 1000L / sampleRate }
                if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) break
            }
        } catch (e: Exception) {
            // A source that cannot be opened or decoded just ends this playback.
            e.printStackTrace()
        } finally {
            runCatching { codec?.stop() }
            codec?.release()
            track?.release()
            extractor.release()
            publish { _isPlaying.value = false }
        }
    }

    private fun openTrack(sampleRate: Int, channels: Int, encoding: Int): AudioTrack {
        val channelMask = if (channels == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        return AudioTrack.Builder()
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
                    .build()
            )
            .setAudioFormat(
                AudioFormat.Builder()
                    .setSampleRate(sampleRate)
                    .setChannelMask(channelMask)
                    .setEncoding(encoding)
                    .build()
            )
            .setBufferSizeInBytes(AudioTrack.getMinBufferSize(sampleRate, channelMask, encoding))
            .setTransferMode(AudioTrack.MODE_STREAM)
            .build()
    }

    private fun MediaFormat.intOr(key: String, fallback: Int) = if (containsKey(key)) getInteger(key) else fallback
}
