/*
 * Converts interleaved PCM16 or float PCM into a 2048-sample mono ring. Every 1024 mono frames it
 * runs a Hann-windowed radix-2 FFT over that ring and reports bandCount log-spaced band levels
 * plus a smoothed bass pulse through the caller's callback. Call configure before feeding so that
 * channels and sample rate match the stream. Both feed methods share the ring, the hop counter and
 * the frame count, and every analysis updates the per-band baseline and smoothing arrays, so one
 * instance follows one stream until reset clears all of this state.
 */
package com.example.visu45.audio

import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.log10
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Lightweight real-time spectrum + bass-pulse analyzer for PCM16/PCMFloat streams.
 *
 * Outputs normalized band energies in [0, 1], logarithmically spaced for visualizer use.
 */
class RhythmSpectrumAnalyzer(
    val bandCount: Int = DEFAULT_BANDS
) {

    companion object {
        const val DEFAULT_BANDS = 32
        /**
         * Must be a power of two for fftInPlace; at 44100 Hz each bin is about 21.5 Hz wide.
         */
        const val FFT_SIZE = 2048
        /**
         * Half the window, so consecutive analyses overlap by 50%; at 44100 Hz a frame is reported
         * about every 23 ms.
         */
        const val HOP_SAMPLES = 1024
    }

    var sampleRate: Int = 44100
        private set

    var channels: Int = 2
        private set

    /**
     * Circular mono buffer; ringPos is the next slot to write, which is also the oldest sample
     * held.
     */
    private val ring = FloatArray(FFT_SIZE)
    private var ringPos = 0
    private var samplesSinceAnalyze = 0

    private val re = FloatArray(FFT_SIZE)
    private val im = FloatArray(FFT_SIZE)
    /**
     * Symmetric Hann window: dividing by N-1 makes both end samples exactly zero.
     */
    private val hann = FloatArray(FFT_SIZE) { i ->
        (0.5 - 0.5 * cos(2.0 * PI * i / (FFT_SIZE - 1))).toFloat()
    }

    private val smooth = FloatArray(bandCount)
    /**
     * Slow running average of each band's normalized level, used to detect rises above it.
     */
    private val bandBaseline = FloatArray(bandCount)
    private var smoothBassPulse = 0f

    /**
     * Reported to the callback as the frame timestamp; divide by sampleRate for seconds.
     */
    private var totalMonoSamplesProcessed: Long = 0L

    fun configure(sampleRateHz: Int, channelCount: Int) {
        sampleRate = sampleRateHz.coerceIn(8_000, 192_000)
        // Zero or negative counts become 1, so later divisions by channels never hit zero.
        channels = channelCount.coerceAtLeast(1)
    }

    fun reset() {
        ring.fill(0f)
        ringPos = 0
        samplesSinceAnalyze = 0
        totalMonoSamplesProcessed = 0L
        smooth.fill(0f)
        bandBaseline.fill(0f)
        smoothBassPulse = 0f
    }

    fun feedPcm16(pcmBuffer: ByteBuffer, onFrame: (timeFrames: Long, bands: FloatArray, bassPulse: Float) -> Unit): Int {
        if (pcmBuffer.remaining() <= 0) return 0
        // Reads use absolute indexes on a duplicate, so the caller's position is not moved; the
        // caller advances it by the returned frame count.
        val src = pcmBuffer.duplicate().order(ByteOrder.nativeOrder())
        val frameSize = channels * 2
        var framePos = src.position()

        var consumedFrames = 0
        // Bytes of a trailing partial frame are neither read nor counted.
        while (framePos + frameSize <= src.limit()) {
            var sum = 0
            for (c in 0 until channels) {
                sum += src.getShort(framePos + c * 2).toInt()
            }
            // Channel mean scaled to [-1, 1): two stereo samples of 32767 give 65534/65536 ≈
            // 0.99997.
            ring[ringPos] = sum.toFloat() / (channels * 32768f)
            ringPos = (ringPos + 1) % FFT_SIZE

            framePos += frameSize
            consumedFrames++
            totalMonoSamplesProcessed++
            samplesSinceAnalyze++

            if (samplesSinceAnalyze >= HOP_SAMPLES) {
                samplesSinceAnalyze = 0
                val (bands, bassPulse) = analyzeCurrentWindow()
                // Runs synchronously inside the loop, so a buffer longer than 1024 frames can
                // trigger several calls.
                onFrame(totalMonoSamplesProcessed, bands, bassPulse)
            }
        }

        return consumedFrames
    }

    fun feedPcmFloat(pcmBuffer: ByteBuffer, onFrame: (timeFrames: Long, bands: FloatArray, bassPulse: Float) -> Unit): Int {
        if (pcmBuffer.remaining() <= 0) return 0
        val src = pcmBuffer.duplicate().order(ByteOrder.nativeOrder())
        val frameSize = channels * 4
        var framePos = src.position()

        var consumedFrames = 0
        while (framePos + frameSize <= src.limit()) {
            var sum = 0f
            for (c in 0 until channels) {
                // Each channel is clamped before summing, and the mean is clamped again.
                sum += src.getFloat(framePos + c * 4).coerceIn(-1f, 1f)
            }
            ring[ringPos] = (sum / channels).coerceIn(-1f, 1f)
            ringPos = (ringPos + 1) % FFT_SIZE

            framePos += frameSize
            consumedFrames++
            totalMonoSamplesProcessed++
            samplesSinceAnalyze++

            if (samplesSinceAnalyze >= HOP_SAMPLES) {
                samplesSinceAnalyze = 0
                val (bands, bassPulse) = analyzeCurrentWindow()
                onFrame(totalMonoSamplesProcessed, bands, bassPulse)
            }
        }

        return consumedFrames
    }

    private fun analyzeCurrentWindow(): Pair<FloatArray, Float> {
        for (i in 0 until FFT_SIZE) {
            // Starting at ringPos unrolls the ring oldest-first.
            val idx = (ringPos + i) % FFT_SIZE
            re[i] = ring[idx] * hann[i]
            im[i] = 0f
        }
        fftInPlace(re, im)

        val minFreq = 38f
        // Upper edge is capped at Nyquist, e.g. 11025 Hz at a 22050 Hz rate.
        val maxFreq = min(15_500f, (sampleRate / 2f))
        val binHz = sampleRate.toFloat() / FFT_SIZE.toFloat()
        val bands = FloatArray(bandCount)

        // Default 32 bands gives 10 bass bands; with fewer than 4 bands integer division yields
        // none.
        val bassBandLimit = (bandCount * 10) / DEFAULT_BANDS
        var bassEnergySum = 0f
        var bassTransientSum = 0f

        for (b in 0 until bandCount) {
            // Geometric edges: at 44100 Hz with 32 bands the ratio per band is about 1.207, so
            // band 0 spans 38 to 45.9 Hz.
            val f0 = minFreq * (maxFreq / minFreq).pow(b.toFloat() / bandCount.toFloat())
            val f1 = minFreq * (maxFreq / minFreq).pow((b + 1).toFloat() / bandCount.toFloat())
            // Band 0 then reads only bin 1; the coercions keep at least one bin per band, so
            // neighbouring low bands can read the same bin.
            val lo = (f0 / binHz).toInt().coerceIn(1, FFT_SIZE / 2 - 1)
            val hi = (f1 / binHz).toInt().coerceIn(lo + 1, FFT_SIZE / 2)

            var peak = 0f
            for (bin in lo until hi) {
                // For a Hann window, a full-scale sine peaks near N/4, so this scaling puts it
                // near 1.
                val mag = sqrt(re[bin] * re[bin] + im[bin] * im[bin]) / (FFT_SIZE / 4f)
                if (mag > peak) peak = mag
            }

            // Map the peak level onto [0, 1] over a 52 dB range.
            val db = 20f * log10(peak + 1e-6f)
            // A peak of 0.1 gives -20 dB and (32/52) ≈ 0.615; anything at or below -52 dB becomes
            // 0.
            val linearNorm = ((db + 52f) / 52f).coerceIn(0f, 1f)

            // Local transient energy above a slow baseline.
            bandBaseline[b] = bandBaseline[b] * 0.90f + linearNorm * 0.10f
            // Baseline 0.3 with level 0.8 moves to 0.35, leaving a transient of 0.45; falling
            // levels give 0.
            val transient = (linearNorm - bandBaseline[b]).coerceAtLeast(0f)

            // Bass gain falls from 1.32 at band 0 to 1.095 at band 9.
            val presenceBoost = if (b < bassBandLimit) 1.32f - (b * 0.025f) else 1.08f
            val transientBoost = if (b < bassBandLimit) transient * 1.25f else transient * 0.6f
            val shaped = (linearNorm.pow(if (b < bassBandLimit) 1.3f else 1.2f) * presenceBoost + transientBoost).coerceIn(0f, 1f)

            val alpha = if (b < bassBandLimit) 0.64f else 0.76f
            // Fast attack (85% new value) when rising; slower release set by alpha when falling.
            smooth[b] = if (shaped > smooth[b]) {
                smooth[b] * 0.15f + shaped * 0.85f
            } else {
                smooth[b] * alpha + shaped * (1f - alpha)
            }

            bands[b] = smooth[b].coerceIn(0f, 1f)

            // Bass sums use the unshaped level, not the boosted output.
            if (b < bassBandLimit) {
                bassEnergySum += linearNorm
                bassTransientSum += transient
            }
        }

        // Beat pulse estimate from bass band energy and transients.
        val bassAvg = bassEnergySum / bassBandLimit.coerceAtLeast(1)
        // coerceAtLeast(1) avoids dividing by zero when there are no bass bands, whose sums then
        // stay 0.
        val bassTransientAvg = bassTransientSum / bassBandLimit.coerceAtLeast(1)
        // bassAvg 0.5 and transient 0.1 give 0.429·0.88 + 0.195 ≈ 0.573.
        val pulseInstant = (bassAvg.pow(1.22f) * 0.88f + bassTransientAvg * 1.95f).coerceIn(0f, 1f)
        smoothBassPulse = if (pulseInstant > smoothBassPulse) {
            smoothBassPulse * 0.14f + pulseInstant * 0.86f
        } else {
            smoothBassPulse * 0.66f + pulseInstant * 0.34f
        }

        // bands is a new array on each call, while smoothBassPulse persists between calls.
        return bands to smoothBassPulse
    }

    private fun fftInPlace(re: FloatArray, im: FloatArray) {
        val n = re.size
        // Bit-reversal permutation: j is kept as the bit-reversed counterpart of i by a
        // reversed-carry increment.
        var j = 0
        for (i in 1 until n) {
            var bit = n shr 1
            while (j and bit != 0) {
                j = j xor bit
                bit = bit shr 1
            }
            j = j xor bit
            if (i < j) {
                val tr = re[i]; re[i] = re[j]; re[j] = tr
                val ti = im[i]; im[i] = im[j]; im[j] = ti
            }
        }

        // Butterfly stages with span doubling from 2 to n; each pair combines x[k] with the
        // twiddled x[k+half].
        var len = 2
        while (len <= n) {
            // Negative angle selects the forward transform.
            val ang = -2.0 * PI / len
            val wr = cos(ang).toFloat()
            val wi = sin(ang).toFloat()
            var i = 0
            while (i < n) {
                var cr = 1f
                var ci = 0f
                val half = len / 2
                for (k in 0 until half) {
                    val ur = re[i + k]
                    val ui = im[i + k]
                    val vr = re[i + k + half] * cr - im[i + k + half] * ci
                    val vi = re[i + k + half] * ci + im[i + k + half] * cr
                    re[i + k] = ur + vr
                    im[i + k] = ui + vi
                    re[i + k + half] = ur - vr
                    im[i + k + half] = ui - vi

                    // Advances the twiddle by complex multiplication instead of calling cos and
                    // sin for each k.
                    val ncr = cr * wr - ci * wi
                    ci = cr * wi + ci * wr
                    cr = ncr
                }
                i += len
            }
            len = len shl 1
        }
    }
}
