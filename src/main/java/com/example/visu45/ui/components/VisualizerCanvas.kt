/*
 * Draws an editable music visualizer on a Compose Canvas: a zoomed and panned background image, a
 * dim layer, an optional particle or glow effect, one spectrum style, a circular center image and
 * the foreground overlays. Ring styles are centred on a point taken from the overlay config, while
 * the linear styles run across the lower part of the canvas. A frame loop in a LaunchedEffect
 * advances shared state (ring phase, marquee clock, particle simulation) and bumps a tick that the
 * draw block reads, so the canvas repaints every frame even when the inputs do not change. The draw
 * block is drawVisualizerFrame, which VideoRenderEngine also calls for every exported frame. On
 * each press, awaitVisualizerGestures hit-tests the overlays and sends the drag either to
 * onDragOverlay or to onTransformBackground, both as fractions of the canvas size. The private
 * DrawScope helpers take the FFT array and a bass level in 0..1, and most of them map bands to
 * bars, rays, dots or wave points by index.
 */
package com.example.visu45.ui.components

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import com.example.visu45.R
import com.example.visu45.graphics.BitmapUtils
import com.example.visu45.graphics.OverlayDragTarget
import com.example.visu45.graphics.OverlayLayerRenderer
import com.example.visu45.graphics.StarfallSimulation
import com.example.visu45.model.BackgroundEffect
import com.example.visu45.model.VisualizerConfig
import com.example.visu45.model.VisualizerType
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.sin

/**
 * bassFrequency is clamped to 0..1 both in the frame loop and in the draw pass. fftData is read
 * band by band, and each helper clamps what it reads, so values outside 0..1 only cap or shorten
 * shapes. The callbacks are passed through rememberUpdatedState, so the long-lived gesture handler
 * always calls the latest lambdas.
 */
@Composable
fun VisualizerCanvas(
    modifier: Modifier = Modifier,
    fftData: FloatArray,
    bassFrequency: Float,
    visualizerType: VisualizerType,
    backgroundEffect: BackgroundEffect,
    primaryColor: Color = Color(0xFF00E5FF),
    secondaryColor: Color = Color(0xFFFF007F),
    bgBitmap: ImageBitmap? = null,
    centerBitmap: ImageBitmap? = null,
    overlayConfig: VisualizerConfig = VisualizerConfig(),
    playbackPositionMs: Long = 0L,
    trackDurationMs: Long = 0L,
    onDragOverlay: (OverlayDragTarget, Float, Float) -> Unit = { _, _, _ -> },
    onTransformBackground: (scale: Float, dx: Float, dy: Float) -> Unit = { _, _, _ -> },
    starfallSimulation: StarfallSimulation = remember { StarfallSimulation() }
) {
    val defaultBg = ImageBitmap.imageResource(R.drawable.default_bg)
    val defaultLogo = ImageBitmap.imageResource(R.drawable.app_logo)

    // The bundled images are used whenever no background or center bitmap is passed in, so both
    // layers always have something to draw.
    val activeBg = bgBitmap ?: defaultBg
    val activeCenter = centerBitmap ?: defaultLogo

    // The frame loop writes this state and the draw block reads it; remember keeps it across
    // recompositions. The modulo in the loop keeps ringPhaseState in [0, 10π).
    val ringPhaseState = remember { mutableFloatStateOf(0f) }
    val marqueeClockState = remember { mutableFloatStateOf(0f) }
    val frameTickState = remember { mutableIntStateOf(0) }
    // onSizeChanged writes this value and the gesture handler reads it, because that handler has
    // no draw size to hit-test against. It is zero until the first layout, and the gesture code
    // skips presses until the canvas is measured.
    val canvasPixelSize = remember { mutableStateOf(IntSize.Zero) }
    // This is non-null only while a drag that began on an overlay is in progress. The draw block
    // passes it to the overlay renderer as the active target.
    val activeDragTarget = remember { mutableStateOf<OverlayDragTarget?>(null) }

    // The frame loop and the pointerInput block start once and keep running across recompositions.
    // They read these holders because the captured parameters would stay at their first values.
    val latestBass = rememberUpdatedState(bassFrequency.coerceIn(0f, 1f))
    val latestEffect = rememberUpdatedState(backgroundEffect)
    val latestOverlayConfig = rememberUpdatedState(overlayConfig)
    val latestDragHandler = rememberUpdatedState(onDragOverlay)
    val latestTransformHandler = rememberUpdatedState(onTransformBackground)

    // Per-frame loop: advances the ring phase, the marquee clock and the particle simulation,
    // then bumps the frame tick so the canvas redraws.
    LaunchedEffect(starfallSimulation) {
        // Zero means there was no previous frame. The first frame after a start or restart
        // therefore uses a nominal 1/60 s step instead of a huge gap.
        var lastFrameTimeNanos = 0L
        while (true) {
            // withFrameNanos suspends until the next frame and gives its timestamp. The elapsed
            // time is clamped to 0..0.1 s, so a pause or hitch moves the animation forward by at
            // most a tenth of a second.
            withFrameNanos { frameTimeNanos ->
                val dtSeconds = if (lastFrameTimeNanos == 0L) {
                    1f / 60f
                } else {
                    ((frameTimeNanos - lastFrameTimeNanos).toFloat() / 1_000_000_000f).coerceIn(0f, 0.1f)
                }
                lastFrameTimeNanos = frameTimeNanos
                // This converts seconds into units of one 30 fps frame: a 16.7 ms frame gives 0.5,
                // and a clamped 0.1 s gap gives 3. The ring phase and the particle update both
                // step by this value.
                val safeDt = (dtSeconds * 30f)
                
                val bass = latestBass.value
                // Angular speed grows with bass. At 60 fps (safeDt 0.5) the phase gains 0.006 rad
                // per frame with no bass and 0.022 rad at full bass, which is about 0.36 and 1.32
                // rad/s.
                ringPhaseState.floatValue = nextRingPhase(ringPhaseState.floatValue, bass, safeDt)
                
                // Track continuous scrolling animation for all text-based overlays
                marqueeClockState.floatValue = (marqueeClockState.floatValue + dtSeconds) % 36000f
                
                advanceBackgroundEffect(latestEffect.value, starfallSimulation, bass, safeDt)
                // The mask keeps the counter non-negative after it wraps, so the draw block's "<
                // 0" check never returns early; that check exists only to read the state.
                frameTickState.intValue = (frameTickState.intValue + 1) and 0x7FFFFFFF
            }
        }
    }

    Canvas(
        modifier = modifier
            .fillMaxSize()
            .onSizeChanged { canvasPixelSize.value = it }
            .pointerInput(Unit) {
                // awaitEachGesture runs awaitVisualizerGestures once per press, drag and release.
                awaitEachGesture {
                    awaitVisualizerGestures(
                        canvasPixelSize = canvasPixelSize,
                        latestOverlayConfig = latestOverlayConfig,
                        activeDragTarget = activeDragTarget,
                        latestDragCallback = latestDragHandler,
                        latestTransformCallback = latestTransformHandler
                    )
                }
            }
    ) {
        // Reading the tick subscribes this draw pass to every animation frame
        if (frameTickState.intValue < 0) return@Canvas

        drawVisualizerFrame(
            fftData = fftData,
            bassFrequency = bassFrequency,
            visualizerType = visualizerType,
            backgroundEffect = backgroundEffect,
            primaryColor = primaryColor,
            secondaryColor = secondaryColor,
            activeBg = activeBg,
            activeCenter = activeCenter,
            overlayConfig = overlayConfig,
            playbackPositionMs = playbackPositionMs,
            trackDurationMs = trackDurationMs,
            starfallSimulation = starfallSimulation,
            ringPhase = ringPhaseState.floatValue,
            marqueeClock = marqueeClockState.floatValue,
            isPreviewMode = true,
            activeDragTarget = activeDragTarget.value
        )
    }
}

/**
 * The angular speed grows with bass. At 60 fps (safeDt 0.5) the phase gains 0.006 rad per frame
 * with no bass and 0.022 rad at full bass, which is about 0.36 and 1.32 rad/s. The modulo keeps
 * the phase in [0, 10π), whole turns both for the rings and for Neon Orbit's 1.4 × phase, so
 * neither jumps when it wraps.
 */
internal fun nextRingPhase(phase: Float, bass: Float, safeDt: Float): Float =
    (phase + (0.012f + bass * 0.032f) * safeDt) % (10f * PI.toFloat())

/**
 * Only the two particle effects advance the shared simulation. The first argument rises with bass
 * from 0.85 to 2.5 for stars and from 0.45 to 1.3 for snow.
 */
internal fun advanceBackgroundEffect(effect: BackgroundEffect, starfallSimulation: StarfallSimulation, bass: Float, safeDt: Float) {
    when (effect) {
        BackgroundEffect.STARFALL -> starfallSimulation.update(0.85f + bass * 1.65f, safeDt)
        BackgroundEffect.SNOWFLAKES -> starfallSimulation.update(0.45f + bass * 0.85f, safeDt)
        else -> {}
    }
}

/**
 * Draws one whole frame: background, dim layer, background effect, visualizer style, center image
 * and the overlays. The preview Canvas calls it on every animation frame and VideoRenderEngine
 * calls it for every exported frame, so both show the same picture. ringPhase and marqueeClock
 * are the animation clocks; isPreviewMode and activeDragTarget go to the overlay renderer.
 */
internal fun DrawScope.drawVisualizerFrame(
    fftData: FloatArray,
    bassFrequency: Float,
    visualizerType: VisualizerType,
    backgroundEffect: BackgroundEffect,
    primaryColor: Color,
    secondaryColor: Color,
    activeBg: ImageBitmap,
    activeCenter: ImageBitmap,
    overlayConfig: VisualizerConfig,
    playbackPositionMs: Long,
    trackDurationMs: Long,
    starfallSimulation: StarfallSimulation,
    ringPhase: Float,
    marqueeClock: Float,
    isPreviewMode: Boolean,
    activeDragTarget: OverlayDragTarget?
) {
    // bass is clamped again because the draw block reads the raw parameter, not latestBass.
    val bass = bassFrequency.coerceIn(0f, 1f)
    val w = size.width
    val h = size.height
    // Group coordinate trackers for Visualizer and Logo clusters:
    val centerX = w * overlayConfig.visualizerGroupX
    val centerY = h * overlayConfig.visualizerGroupY
    // center anchors the ring styles, the neon glow, the center image and the background zoom.
    // With visualizerGroupX/Y of 0.5 it is the middle of the canvas.
    val center = Offset(centerX, centerY)
    
    // minDim sets every radius below, so the ring styles keep their proportions in both
    // portrait and landscape.
    val minDim = min(w, h)

    val particles = starfallSimulation.particles

    // The simulation has its own width and height, and these factors stretch particle
    // coordinates onto the canvas. coerceAtLeast(1) avoids dividing by zero; for example, a
    // 540-wide simulation on a 1080-wide canvas gives scaleX 2.
    val scaleX = w / starfallSimulation.width.coerceAtLeast(1)
    val scaleY = h / starfallSimulation.height.coerceAtLeast(1)

    // Dynamic Pan & Zoom adjust
    val customZoom = overlayConfig.bgScale.coerceIn(1f, 5f)
    // The offsets are fractions of the canvas, so 0.1 shifts the image by a tenth of its width
    // or height.
    val customPanX = overlayConfig.bgOffsetX * w
    val customPanY = overlayConfig.bgOffsetY * h

    // 1. Zoomed and panned background
    val dstW = w.toInt().coerceAtLeast(1)
    val dstH = h.toInt().coerceAtLeast(1)
    // The returned rectangle selects the part of the background that is drawn onto the full
    // dstW x dstH destination. Its left, top, width and height go straight into drawImage.
    val cropR = BitmapUtils.computeCenterCropWindow(
        inputWidth = activeBg.width,
        inputHeight = activeBg.height,
        targetWidth = dstW,
        targetHeight = dstH
    )

    // The scale is applied to the image first, about center, and the pan shifts the result.
    // With bgScale 1 and zero offsets this is the identity, and the zoom clamp of 1..5 keeps
    // the image from being drawn smaller than the canvas.
    withTransform({
        translate(customPanX, customPanY)
        scale(customZoom, customZoom, center)
    }) {
        drawImage(
            image = activeBg,
            srcOffset = IntOffset(cropR.left, cropR.top),
            srcSize = IntSize(cropR.width, cropR.height),
            dstSize = IntSize(dstW, dstH),
            filterQuality = FilterQuality.Medium
        )
    }

    // Global dim overlay so text and foreground elements stand out
    drawRect(Color.Black.copy(alpha = 0.44f))

    // The frame loop follows latestEffect instead, so the effect that is drawn and the one
    // that is advanced agree once recomposition has run.
    when (backgroundEffect) {
        BackgroundEffect.STARFALL -> {
            for (p in particles) {
                // Each particle is a streak from its position back up and to the left, and
                // bass stretches the vertical part from 0.85 to 1.35 times the length. For
                // example, length 20 at scale 1 with bass 0.5 ends 5.6 px to the left and 22
                // px up.
                val sx = p.x * scaleX
                val sy = p.y * scaleY
                val streakLenY = p.length * scaleY
                val streakLenX = p.length * scaleX

                // Bass raises the brightness from 65 % to 100 % of the particle's alpha, and
                // the clamp caps particle alphas above 1.
                val alpha = (p.alpha * (0.65f + bass * 0.35f)).coerceIn(0f, 1f)
                drawLine(
                    color = primaryColor.copy(alpha = alpha),
                    start = Offset(sx, sy),
                    end = Offset(sx - streakLenX * 0.28f, sy - streakLenY * (0.85f + bass * 0.5f)),
                    strokeWidth = (p.size * scaleX).coerceAtLeast(1.5f)
                )
            }
        }

        BackgroundEffect.SNOWFLAKES -> {
            for (p in particles) {
                val sx = p.x * scaleX
                val sy = p.y * scaleY
                // Snow is always white, whatever the theme colours, at 78 % of the particle
                // alpha. Each flake grows from 1.3 to 1.8 times its size with bass, and a 1.5
                // px floor keeps it from vanishing.
                val drawAlpha = (p.alpha * 0.78f).coerceIn(0f, 1f)
                drawCircle(
                    color = Color.White.copy(alpha = drawAlpha),
                    radius = (p.size * scaleX * (1.3f + bass * 0.5f)).coerceAtLeast(1.5f),
                    center = Offset(sx, sy)
                )
            }
        }

        BackgroundEffect.NEON_GLOW -> {
            // Glow strength follows bass: alpha goes from 0.28 to 0.70 and radius from 0.68 to
            // 0.84 of minDim. The gradient fades to transparent at the edge, so the disc has
            // no hard rim.
            val glowAlpha = (0.28f + bass * 0.42f).coerceIn(0f, 0.85f)
            val glowRadius = minDim * (0.68f + bass * 0.16f)
            val radialBrush = Brush.radialGradient(
                colors = listOf(
                    primaryColor.copy(alpha = glowAlpha),
                    secondaryColor.copy(alpha = (0.14f + bass * 0.22f).coerceIn(0f, 0.55f)),
                    Color.Transparent
                ),
                center = center,
                radius = glowRadius
            )
            drawCircle(
                brush = radialBrush,
                radius = glowRadius,
                center = center
            )
        }

        // NONE adds nothing beyond the dim layer.
        BackgroundEffect.NONE -> {}
    }

    // For minDim 1080: coreRadius is 205.2, centerRadius goes from 205.2 to 257.0 as bass goes
    // from 0 to 1, the glow gap is 17.3 and the longest bar is 275.4. centerRadius is shared
    // by the center image, its outline and the ring styles.
    val coreRadius = minDim * 0.19f
    val centerRadius = coreRadius + (bass * minDim * 0.048f)
    val visualizerOuterGlow = minDim * 0.016f
    val visualizerMaxBarLen = minDim * 0.255f

    // SYMMETRIC_WAVE, WAVEFORM and LINEAR_BARS ignore center and span the width at fixed
    // heights. All styles are drawn before the center image, so the image covers them where
    // they overlap.
    when (visualizerType) {
        VisualizerType.SENSEYS_RING -> {
            drawSenseysRing(
                center = center,
                innerRadius = centerRadius + visualizerOuterGlow,
                maxRayLength = visualizerMaxBarLen,
                fft = fftData,
                bass = bass,
                phaseAngle = ringPhase,
                pColor = primaryColor,
                sColor = secondaryColor
            )
        }

        VisualizerType.SYMMETRIC_WAVE -> {
            drawSymmetricCenterWave(
                w = w,
                h = h,
                fft = fftData,
                bass = bass,
                pColor = primaryColor,
                sColor = secondaryColor
            )
        }

        VisualizerType.CIRCULAR_SPECTRUM -> {
            drawCircularSpectrum(
                center = center,
                innerRadius = centerRadius + (minDim * 0.018f),
                maxBarLength = minDim * 0.245f,
                fft = fftData,
                bass = bass,
                pColor = primaryColor,
                sColor = secondaryColor
            )
        }

        VisualizerType.PULSING_RING -> {
            drawPulsingRing(
                center = center,
                baseRadius = centerRadius + (minDim * 0.02f),
                fft = fftData,
                bass = bass,
                pColor = primaryColor,
                sColor = secondaryColor
            )
        }

        VisualizerType.WAVEFORM -> {
            drawWaveform(
                w = w,
                h = h,
                fft = fftData,
                bass = bass,
                pColor = primaryColor,
                sColor = secondaryColor
            )
        }

        VisualizerType.LINEAR_BARS -> {
            drawLinearBars(
                w = w,
                h = h,
                fft = fftData,
                bass = bass,
                pColor = primaryColor,
                sColor = secondaryColor
            )
        }

        VisualizerType.NEON_ORBIT -> {
            drawNeonOrbit(
                center = center,
                orbitBaseRadius = centerRadius + (minDim * 0.055f),
                fft = fftData,
                bass = bass,
                phaseAngle = ringPhase,
                pColor = primaryColor,
                sColor = secondaryColor
            )
        }
    }

    // Inner center image, clipped to a circle
    val logoDiameter = (centerRadius * 2f).toInt().coerceAtLeast(1)
    // The window selects which part of the center bitmap is drawn into the logoDiameter
    // square. The oval clip below then trims that square to a circle.
    val logoCrop = BitmapUtils.computeCenterCropWindow(
        inputWidth = activeCenter.width,
        inputHeight = activeCenter.height,
        targetWidth = logoDiameter,
        targetHeight = logoDiameter
    )

    val clipPath = Path().apply {
        addOval(
            Rect(
                center = center,
                radius = centerRadius
            )
        )
    }

    // save and restore bracket the clip, so only the center image is cut to the circle; the
    // outline and the overlays drawn after restore are not clipped.
    drawContext.canvas.save()
    drawContext.canvas.clipPath(clipPath)
    drawImage(
        image = activeCenter,
        srcOffset = IntOffset(logoCrop.left, logoCrop.top),
        srcSize = IntSize(logoCrop.width, logoCrop.height),
        dstOffset = IntOffset((centerX - centerRadius).toInt(), (centerY - centerRadius).toInt()),
        dstSize = IntSize(logoDiameter, logoDiameter),
        filterQuality = FilterQuality.Medium
    )
    drawContext.canvas.restore()

    // The outline shifts from the primary towards the secondary colour as bass rises, reaching
    // 65 % at full bass. It also thickens from 4.5 to 9 px.
    drawCircle(
        color = lerp(primaryColor, secondaryColor, (bass * 0.65f).coerceIn(0f, 1f)),
        radius = centerRadius,
        center = center,
        style = Stroke(width = 4.5f + bass * 4.5f)
    )

    // 3. Foreground overlays
    val effectiveTotalMs = if (trackDurationMs > 0L) trackDurationMs else {
        // The duration given to the overlays is the track length when known, otherwise the
        // export duration, otherwise 30 s. For example, no track and a 45 s export give 45000
        // ms.
        if (overlayConfig.exportDuration.durationSeconds > 0) overlayConfig.exportDuration.durationSeconds * 1000L else 30000L
    }
    // The overlays draw on the platform canvas under this DrawScope, after everything else, so
    // they sit on top. activeTarget tells the renderer which overlay is being dragged.
    OverlayLayerRenderer.renderOverlays(
        canvas = drawContext.canvas.nativeCanvas,
        canvasWidth = w,
        canvasHeight = h,
        config = overlayConfig,
        bass = bass,
        currentPosMs = playbackPositionMs,
        totalDurationMs = effectiveTotalMs,
        marqueeTimeSeconds = marqueeClock,
        isPreviewMode = isPreviewMode,
        activeDragTarget = activeDragTarget
    )
}

/**
 * Draws 48 rays around a circle, mirrored so that rays r and 47 − r share one FFT band, over a
 * bass-scaled aura and an optional shockwave ring, then outlines the inner circle. phaseAngle
 * rotates the whole ring. With an empty FFT every ray uses magnitude 0.05, so the ring still
 * shows.
 */
private fun DrawScope.drawSenseysRing(
    center: Offset,
    innerRadius: Float,
    maxRayLength: Float,
    fft: FloatArray,
    bass: Float,
    phaseAngle: Float,
    pColor: Color,
    sColor: Color
) {
    val halfRays = 24
    val totalRays = halfRays * 2

    // Bass-driven aura halo behind the ring
    val auraRadius = innerRadius + maxRayLength * (0.45f + bass * 0.55f)
    val auraBrush = Brush.radialGradient(
        colors = listOf(
            pColor.copy(alpha = (0.22f + bass * 0.38f).coerceIn(0f, 0.75f)),
            sColor.copy(alpha = (0.14f + bass * 0.28f).coerceIn(0f, 0.55f)),
            Color.Transparent
        ),
        center = center,
        radius = auraRadius
    )
    drawCircle(
        brush = auraBrush,
        radius = auraRadius,
        center = center
    )

    // Inner bass shockwave when bass is strong
    if (bass > 0.32f) {
        // Shock strength is 0 at bass 0.32 and 1 at bass 1; for example, bass 0.66 gives 0.5 and
        // an alpha of 0.275. The ring radius also grows with bass.
        val shockT = ((bass - 0.32f) / 0.68f).coerceIn(0f, 1f)
        val shockRadius = innerRadius + maxRayLength * (0.30f + 0.68f * bass)
        drawCircle(
            color = sColor.copy(alpha = 0.55f * shockT),
            radius = shockRadius,
            center = center,
            style = Stroke(width = 2.5f + bass * 4f)
        )
    }

    // The line width follows the canvas but stays within 5..13 px; a 1080 px minimum side gives
    // 15.1, which is clamped to 13.
    val baseLineWidth = (size.minDimension * 0.014f).coerceIn(5f, 13f)
    val freqSize = fft.size.coerceAtLeast(1)
    for (r in 0 until totalRays) {
        val symIndex = if (r < halfRays) r else (totalRays - 1 - r)
        // This spreads the 24 mirrored positions over the whole array: with 64 bands, symIndex 0
        // reads band 0 and symIndex 23 reads band 61.
        val fftIndex = (symIndex * freqSize / halfRays).coerceIn(0, freqSize - 1)
        
        // FFT magnitude, mirrored across the two halves of the ring
        val rawMag = if (fft.isNotEmpty()) fft[fftIndex].coerceIn(0f, 1f) else 0.05f
        // The eight lowest positions get an extra boost that grows with bass. mag has a floor of
        // 0.03, so every ray has some length on top of the fixed 6 px.
        val bassBoost = if (symIndex < 8) 1.16f + bass * 0.18f else 1.04f
        val mag = (rawMag * bassBoost).coerceIn(0.03f, 1f)
        val actualRayLen = (mag * maxRayLength) + 6f
        
        // Ray 0 points straight up (−π/2), and the rays advance by 7.5° clockwise on screen
        // because y grows downward.
        val angle = (2f * PI.toFloat() * r) / totalRays - (PI.toFloat() / 2f) + phaseAngle
        
        val cosVal = cos(angle)
        val sinVal = sin(angle)

        val inX = center.x + cosVal * innerRadius
        val inY = center.y + sinVal * innerRadius
        val outX = center.x + cosVal * (innerRadius + actualRayLen)
        val outY = center.y + sinVal * (innerRadius + actualRayLen)

        // Blend from primary to secondary colour along the mirrored index
        val interpFactor = (symIndex.toFloat() / (halfRays - 1).coerceAtLeast(1)).coerceIn(0f, 1f)
        val rayBaseColor = lerp(pColor, sColor, interpFactor)
        // The tip colour moves towards white as magnitude rises: 42 % for a full ray, capped at 50
        // %, so loud bands have brighter ends.
        val rayHighlight = lerp(
            rayBaseColor,
            Color.White,
            (mag * 0.42f).coerceIn(0f, 0.5f)
        )
        
        // Wide translucent underlay
        drawLine(
            color = rayBaseColor.copy(alpha = 0.28f + mag * 0.25f),
            start = Offset(inX, inY),
            end = Offset(outX, outY),
            strokeWidth = baseLineWidth * 1.85f,
            cap = StrokeCap.Round
        )
        
        // Gradient ray towards the highlighted tip
        val mainBrush = Brush.linearGradient(
            colors = listOf(
                rayBaseColor,
                rayHighlight
            ),
            start = Offset(inX, inY),
            end = Offset(outX, outY)
        )

        // This line is drawn after the underlay, so the narrower gradient line sits on top of its
        // 1.85 times wider halo.
        drawLine(
            brush = mainBrush,
            start = Offset(inX, inY),
            end = Offset(outX, outY),
            strokeWidth = baseLineWidth,
            cap = StrokeCap.Round
        )
    }

    // Bright inner core ring drawn over the center
    drawCircle(
        color = Color.White.copy(alpha = 0.55f + bass * 0.35f),
        radius = innerRadius,
        center = center,
        style = Stroke(width = 3f + bass * 3.5f)
    )
}

/**
 * Draws 36 vertical capsules centred on a horizontal line at 81 % of the height, mirrored about
 * the middle. The centre bars read the lowest band and the edge bars the highest. Each bar extends
 * equally above and below the line, with white at the line and the secondary colour at its tips.
 */
private fun DrawScope.drawSymmetricCenterWave(
    w: Float,
    h: Float,
    fft: FloatArray,
    bass: Float,
    pColor: Color,
    sColor: Color
) {
    val halfBars = 18
    val totalBars = halfBars * 2 // 36 bars across the full width
    
    // Vertical center alignment
    val yCenter = h * 0.81f
    
    // Maximum half-height of a bar
    val maxBarHeight = h * 0.165f
    val horizontalPad = w * 0.04f
    // slotWidth is one bar's share of the width: a width of 1080 gives (1080 − 86.4) / 36 ≈ 27.6
    // px. Each bar takes 68 % of its slot, and xPos centres it there.
    val slotWidth = (w - horizontalPad * 2f) / totalBars
    
    // Bars start after the left padding
    val xStart = horizontalPad

    val freqSize = fft.size.coerceAtLeast(1)
    // For 36 bars this is 17.5, so bars 17 and 18 both sit 0.5 from the centre and share the same
    // ratio.
    val centerIndex = (totalBars - 1) / 2f

    // Horizontal baseline
    drawLine(
        color = pColor.copy(alpha = 0.30f + bass * 0.35f),
        start = Offset(xStart, yCenter),
        end = Offset(w - xStart, yCenter),
        strokeWidth = 3f
    )

    val actualBarW = slotWidth * 0.68f

    for (i in 0 until totalBars) {
        // Calculate symmetric magnitude from the center out
        val distFromCenter = abs(i - centerIndex)
        // ratio runs from 0 at the centre to 1 at the edges. Bar 0 is 17.5 away, so its ratio is 1
        // and it reads the last band; bar 17 has ratio 0.029, which with 32 bands truncates to
        // band 0.
        val ratio = (distFromCenter / centerIndex.coerceAtLeast(1f)).coerceIn(0f, 1f)
        
        // FFT matching:
        val fftIndex = ((ratio * (freqSize - 1)).toInt()).coerceIn(0, freqSize - 1)
        val rawMag = if (fft.isNotEmpty()) fft[fftIndex].coerceIn(0f, 1f) else 0.04f
        
        // Bars within the inner 30 % get a bass-dependent boost. barHalfH adds a fixed 4 px, so
        // silent bars still show as short capsules.
        val bassBoost = if (ratio < 0.3f) 1.18f + bass * 0.16f else 1.05f
        val mag = (rawMag * bassBoost).coerceIn(0.03f, 1f)
        
        val barHalfH = (mag * maxBarHeight) + 4f
        val xPos = xStart + (i * slotWidth) + (slotWidth - actualBarW) / 2f
        
        // Color slides from primary at the center to secondary at the edges
        val freqColor = lerp(pColor, sColor, ratio)
        
        val waveBrush = Brush.verticalGradient(
            colors = listOf(
                sColor, // Top Edge
                freqColor, // Transition Core
                Color.White.copy(alpha = 0.9f), // Crisp midline ribbon
                freqColor, // Transition Bottom
                sColor  // Bottom Edge
            ),
            startY = yCenter - barHalfH,
            endY = yCenter + barHalfH
        )
        
        // A corner radius of half the bar width rounds both ends fully.
        drawRoundRect(
            brush = waveBrush,
            topLeft = Offset(xPos, yCenter - barHalfH),
            size = Size(actualBarW, barHalfH * 2f),
            cornerRadius = CornerRadius(actualBarW / 2f, actualBarW / 2f)
        )
    }
}

/**
 * Draws 48 straight spokes outward from innerRadius, mirrored so that spoke i and spoke 47 − i
 * read one band, in alternating colours. Unlike drawSenseysRing it takes no phase, so it does not
 * rotate.
 */
private fun DrawScope.drawCircularSpectrum(
    center: Offset,
    innerRadius: Float,
    maxBarLength: Float,
    fft: FloatArray,
    bass: Float,
    pColor: Color,
    sColor: Color
) {
    val halfBars = 24
    val totalBars = halfBars * 2
    val barWidth = (size.minDimension * 0.015f).coerceIn(6f, 12f)
    val freqSize = fft.size.coerceAtLeast(1)

    for (i in 0 until totalBars) {
        val symIndex = if (i < halfBars) i else (totalBars - 1 - i)
        val fftIndex = (symIndex * freqSize / halfBars).coerceIn(0, freqSize - 1)
        
        // FFT magnitude, mirrored across the two halves of the circle
        val rawMag = if (fft.isNotEmpty()) fft[fftIndex].coerceIn(0.03f, 1f) else 0.05f
        // Raw values are floored at 0.03 before a mild bass boost of 1.05 to 1.20. The bar length
        // is that fraction of maxBarLength plus 6 px.
        val mag = (rawMag * (1.05f + bass * 0.15f)).coerceIn(0.03f, 1f)
        val dynamicLen = (mag * maxBarLength) + 6f
        
        // Spoke 0 starts at −90°, straight up, and each later spoke is 7.5° further round.
        val angleDeg = (i * 360f / totalBars) - 90f
        val angleRad = angleDeg * (PI.toFloat() / 180f)

        // Straight spokes alternating between the two colours
        val startX = center.x + cos(angleRad) * innerRadius
        val startY = center.y + sin(angleRad) * innerRadius
        val endX = center.x + cos(angleRad) * (innerRadius + dynamicLen)
        val endY = center.y + sin(angleRad) * (innerRadius + dynamicLen)

        // With 48 spokes the alternation wraps evenly, so spoke 47 (secondary) sits beside spoke 0
        // (primary).
        val barColor = if (i % 2 == 0) pColor else sColor
        
        drawLine(
            color = barColor,
            start = Offset(startX, startY),
            end = Offset(endX, endY),
            strokeWidth = barWidth,
            cap = StrokeCap.Round
        )
    }
}

/**
 * Draws three concentric layers whose sizes follow bass: a soft radial fill, a secondary-coloured
 * band at 1.14 to 1.30 times the expanding radius, and a thick primary ring at the expanding
 * radius itself. It draws no shapes for individual bands.
 */
private fun DrawScope.drawPulsingRing(
    center: Offset,
    baseRadius: Float,
    fft: FloatArray,
    bass: Float,
    pColor: Color,
    sColor: Color
) {
    // Average of FFT bands 8..15, falling back to the bass level
    val fftBassSlice = if (fft.size >= 16) {
        // This needs at least 16 bands; shorter arrays use the overall bass level instead. Only
        // the mean is clamped, so a single band outside 0..1 still shifts it.
        var sum = 0f
        for (i in 8 until 16) sum += fft[i]
        (sum / 8f).coerceIn(0f, 1f)
    } else bass

    // The radius grows by up to 11 % of the smaller canvas side at full bass; for example, minDim
    // 1080 with bass 0.5 adds 59.4 px.
    val expandingRadius = baseRadius + (size.minDimension * bass * 0.11f)
    val ringSpring = expandingRadius * (1.14f + fftBassSlice * 0.16f)

    val fillGlowAlpha = (0.38f + bass * 0.42f).coerceIn(0f, 0.85f)
    val fillRadialBrush = Brush.radialGradient(
        colors = listOf(
            sColor.copy(alpha = fillGlowAlpha),
            pColor.copy(alpha = 0.18f),
            Color.Transparent
        ),
        center = center,
        radius = ringSpring * 1.25f
    )
    // The fill is drawn first so both rings paint over it. It reaches 1.25 times the band radius
    // before fading out.
    drawCircle(
        brush = fillRadialBrush,
        radius = ringSpring * 1.25f,
        center = center
    )

    // Core outline enclosing ring band
    drawCircle(
        color = sColor.copy(alpha = 0.55f + fftBassSlice * 0.4f),
        radius = ringSpring,
        center = center,
        style = Stroke(width = 6f + fftBassSlice * 8f)
    )

    // Pure base thick border ring in main theme primaryColor
    drawCircle(
        color = pColor,
        radius = expandingRadius,
        center = center,
        style = Stroke(width = 10f + bass * 10f)
    )
}

/**
 * Draws two smoothed lines across the full width at 80 % of the height: one above the centre line
 * and a flatter one below it. There is one point per FFT band, mirrored about the middle so low
 * bands sit at the centre. Nothing is drawn when the FFT is empty.
 */
private fun DrawScope.drawWaveform(
    w: Float,
    h: Float,
    fft: FloatArray,
    bass: Float,
    pColor: Color,
    sColor: Color
) {
    if (fft.isEmpty()) return
    val midY = h * 0.80f // rests slightly under center assets
    val maxAmp = h * 0.170f

    // Upper and lower smoothed cubic wave lines
    val pathTop = Path()
    val pathBottom = Path()

    val pCount = fft.size
    // The spacing puts the last point at x = w. A single band gives dx = w, but then only point 0
    // is drawn.
    val dx = w / (pCount - 1).coerceAtLeast(1)

    var currentX = 0f
    var lastUpY = midY
    var lastLowY = midY

    pathTop.moveTo(0f, midY)
    pathBottom.moveTo(0f, midY)

    for (i in 0 until pCount) {
        // Mirror FFT bands around the center of the wave
        val normPos = abs(i - (pCount - 1) / 2f) / ((pCount - 1) / 2f).coerceAtLeast(1f)
        val fftIdx = ((normPos * (pCount - 1)).toInt()).coerceIn(0, pCount - 1)
        
        // Sample FFT magnitude
        val rawMag = fft[fftIdx]
        // The raw value is not clamped before scaling here. The 0.02 floor still leaves a small
        // ripple when the input is silent.
        val mag = (rawMag * (1.1f + bass * 0.18f)).coerceIn(0.02f, 1f)
        val targetAmp = mag * maxAmp

        val upY = midY - targetAmp
        // The lower line swings 68 % as far as the upper line.
        val lowY = midY + targetAmp * 0.68f

        // Both paths start with a vertical segment from the centre line to the first sample at x =
        // 0.
        if (i == 0) {
            // Start points initialized
            pathTop.lineTo(0f, upY)
            pathBottom.lineTo(0f, lowY)
        } else {
            // Cubic segment from the previous point with control points at the midpoint
            val prevPointX = currentX - dx
            val midPointX = (prevPointX + currentX) / 2f

            // Both control points share the midpoint x, the first at the old height and the second
            // at the new one. Each sample is therefore a flat peak or trough, joined to the next
            // by an S-curve.
            pathTop.cubicTo(midPointX, lastUpY, midPointX, upY, currentX, upY)
            pathBottom.cubicTo(midPointX, lastLowY, midPointX, lowY, currentX, lowY)
        }
        lastUpY = upY
        lastLowY = lowY
        currentX += dx
    }

    // Draw striking double colorized strokes
    drawPath(
        pathBottom,
        color = sColor.copy(alpha = 0.72f),
        style = Stroke(width = 5.5f, cap = StrokeCap.Round)
    )
    // The thicker primary top line is drawn after the bottom line, so it lies on top wherever the
    // two overlap.
    drawPath(
        pathTop,
        color = pColor,
        style = Stroke(width = 8f + bass * 3f, cap = StrokeCap.Round)
    )
}

/**
 * Draws 32 rounded bars standing on a floor at 91 % of the height, each reading the band at the
 * same fraction of the array, with the first ten boosted by bass. Bars grow upward to at most 34 %
 * of the height. Their colour fades from near-white at the top through primary to secondary at the
 * floor.
 */
private fun DrawScope.drawLinearBars(
    w: Float,
    h: Float,
    fft: FloatArray,
    bass: Float,
    pColor: Color,
    sColor: Color
) {
    val barCount = 32
    val baseX = w * 0.03f
    val totalW = w - baseX * 2f
    val spaceBase = totalW / barCount
    val barW = spaceBase * 0.70f
    val padding = spaceBase * 0.30f

    val floorY = h * 0.91f
    val maxH = h * 0.34f

    val freqSize = fft.size.coerceAtLeast(1)

    for (i in 0 until barCount) {
        // With 64 bands, bar i reads band 2i; with fewer than 32 bands, neighbouring bars share
        // one.
        val fftIndex = (i * freqSize / barCount).coerceIn(0, freqSize - 1)
        
        // Natural sampling ramp
        val rawMag = if (fft.isNotEmpty()) fft[fftIndex].coerceIn(0.03f, 1f) else 0.05f
        val bassBoost = if (i < 10) 1.15f + bass * 0.15f else 1.04f
        val mag = (rawMag * bassBoost).coerceIn(0.03f, 1f)
        val actualH = maxH * mag

        // barW + padding equals spaceBase, so bars step by one slot and padding / 2 centres each
        // bar in it. The last bar ends 15 % of a slot before the right margin.
        val x = baseX + (i * (barW + padding)) + (padding / 2f)

        // Smooth grid coloring
        val barBrush = Brush.verticalGradient(
            colors = listOf(
                Color.White.copy(alpha = 0.92f),
                pColor,
                sColor
            ),
            startY = floorY - actualH,
            endY = floorY
        )

        // The 0.03 floor leaves a quiet bar as a short stub about 1 % of the height tall.
        drawRoundRect(
            brush = barBrush,
            topLeft = Offset(x, floorY - actualH),
            size = Size(barW, actualH),
            cornerRadius = CornerRadius(barW / 2f, barW / 2f)
        )
    }
}

/**
 * Places 32 dots on a circle around center that rotates at 1.4 times the ring phase. Each dot
 * reads one band, which pushes it outward and enlarges it, and bass adds a further 18 px of shift
 * and 6 px of size to every dot.
 */
private fun DrawScope.drawNeonOrbit(
    center: Offset,
    orbitBaseRadius: Float,
    fft: FloatArray,
    bass: Float,
    phaseAngle: Float,
    pColor: Color,
    sColor: Color
) {
    val totalBalls = 32
    val freqSize = fft.size.coerceAtLeast(1)

    // Dynamic orbit displacement spans
    val maxDisplaceShift = size.minDimension * 0.18f

    for (i in 0 until totalBalls) {
        // Bands are sampled at even fractions of the array without mirroring, so the lowest and
        // highest bands end up next to each other where dot 31 meets dot 0.
        val fftIndex = (i * freqSize / totalBalls).coerceIn(0, freqSize - 1)
        val mag = if (fft.isNotEmpty()) fft[fftIndex].coerceIn(0f, 1f) else 0.05f

        // Orbit rotates at 1.4x the ring phase
        val ballAngle = phaseAngle * 1.4f + (2f * PI.toFloat() * i / totalBalls)
        val interactiveR = orbitBaseRadius + (mag * maxDisplaceShift) + (bass * 18f)

        val bx = center.x + cos(ballAngle) * interactiveR
        val by = center.y + sin(ballAngle) * interactiveR

        val dotColor = if (i % 2 == 0) pColor else sColor
        // The dot radius runs from 6 px to 24 px. A translucent disc at 1.8 times that radius is
        // drawn beneath each dot as its glow.
        val circleSize = 6f + (mag * 12f) + (bass * 6f)

        // Simulate round glow blobs
        drawCircle(
            color = dotColor.copy(alpha = 0.30f),
            radius = circleSize * 1.8f,
            center = Offset(bx, by)
        )
        drawCircle(
            color = dotColor,
            radius = circleSize,
            center = Offset(bx, by)
        )
    }
}
