/*
 * BitmapUtils' crop window and sampled decode, the ring phase's wrap, and StarfallSimulation's fall
 * and wrap.
 */
package com.example.visu45.graphics

import android.graphics.Bitmap
import android.net.Uri
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.example.visu45.ui.components.nextRingPhase
import kotlin.math.PI
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import java.io.File

@RunWith(AndroidJUnit4::class)
class GraphicsRulesTest {
    private val context = RuntimeEnvironment.getApplication()

    @Test fun cropWindowIsCentredWithTheTargetAspect() {
        // 2000/1000 is wider than 1080/1920 = 0.5625, so width = (1000 × 0.5625).toInt() = 562 and
        // left = (2000 − 562) / 2 = 719.
        assertEquals(BitmapUtils.CropWindow(719, 0, 562, 1000), BitmapUtils.computeCenterCropWindow(2000, 1000, 1080, 1920))
        // 900/1800 = 0.5 is narrower, so height = (900 / 0.5625).toInt() = 1600 and top = (1800 −
        // 1600) / 2 = 100.
        assertEquals(BitmapUtils.CropWindow(0, 100, 900, 1600), BitmapUtils.computeCenterCropWindow(900, 1800, 1080, 1920))
    }

    @Test fun sampledDecodeFitsTheLongerSideOrGivesNull() {
        val png = File(context.cacheDir, "big.png")
        png.outputStream().use { Bitmap.createBitmap(3000, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Longer side 3000 exceeds 2160 at sample size 1, so it doubles to 2; 1500 fits, and both
        // sides halve.
        val bitmap = BitmapUtils.decodeSampledBitmapFromUri(context, Uri.fromFile(png), 2160)!!
        assertEquals(1500 to 600, bitmap.width to bitmap.height)
        val text = File(context.cacheDir, "note.txt").apply { writeText("not an image") }
        // A text file gives no bounds, so outWidth stays non-positive and null comes back without
        // a second decode.
        assertNull(BitmapUtils.decodeSampledBitmapFromUri(context, Uri.fromFile(text), 2160))
        // A missing file makes openInputStream throw, which the catch turns into null.
        assertNull(BitmapUtils.decodeSampledBitmapFromUri(context, Uri.fromFile(File(context.cacheDir, "missing.png")), 2160))
    }

    @Test fun neonOrbitTurnsSmoothlyAcrossThePhaseWrap() {
        val turn = 2f * PI.toFloat()
        var phase = 0f
        repeat(3000) {
            // 0.044 is the step this test expects from nextRingPhase(phase, 1f, 1f); reducing 1.4
            // × the difference modulo a full turn makes a step across the wrap count like any
            // other.
            val next = nextRingPhase(phase, 1f, 1f)
            // Neon Orbit turns its dots by 1.4 × phase: each step moves them by 1.4 × its own step alone.
            assertEquals(1.4f * 0.044f, ((1.4f * (next - phase)) % turn + turn) % turn, 1e-3f)
            phase = next
        }
    }

    @Test fun particlesFallAndWrapToTheTop() {
        val simulation = StarfallSimulation()
        val before = simulation.particles.map { it.y }
        simulation.update(1f, 1f)
        assertTrue(simulation.particles.indices.all { simulation.particles[it].y > before[it] })
        // Each update moves a particle at least 4 × 2.5 × 3 = 30 px, so 400 updates move it 12000
        // px, many heights, and every particle wraps.
        repeat(400) { simulation.update(2.5f, 3f) }
        // After a wrap y restarts at most 2 × length above the top, and x is drawn again within
        // the width.
        assertTrue(simulation.particles.all { it.y - it.length <= simulation.height && it.y >= -2f * it.length && it.x in 0f..simulation.width.toFloat() })
    }
}
