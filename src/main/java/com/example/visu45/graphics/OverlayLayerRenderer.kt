package com.example.visu45.graphics

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.Typeface
import com.example.visu45.model.OverlayFontStyle
import com.example.visu45.model.VisualizerConfig
import java.util.Locale

object OverlayLayerRenderer {
    // Cache typefaces to avoid expensive reallocation inside the draw loop.
    private val modernBoldTypeface by lazy {
        Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD)
    }
    private val modernLightTypeface by lazy {
        Typeface.create("sans-serif-light", Typeface.NORMAL)
    }
    private val italicTypeface by lazy {
        Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD_ITALIC)
    }
    private val serifBoldTypeface by lazy {
        Typeface.create(Typeface.SERIF, Typeface.BOLD)
    }
    private val monoBoldTypeface by lazy {
        Typeface.create(Typeface.MONOSPACE, Typeface.BOLD)
    }
    private val regularSansTypeface by lazy {
        Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)
    }

    // Maps an overlay font style to its cached typeface.
    fun resolveTypeface(style: OverlayFontStyle): Typeface {
        return when (style) {
            OverlayFontStyle.MODERN_BOLD -> modernBoldTypeface
            OverlayFontStyle.MODERN_LIGHT -> modernLightTypeface
            OverlayFontStyle.ITALIC_NEON -> italicTypeface
            OverlayFontStyle.CLASSIC_SERIF -> serifBoldTypeface
            OverlayFontStyle.DIGITAL_MONO -> monoBoldTypeface
        }
    }

    /**
     * Kullanıcının uygulama önizlemesinde sürükleyerek konumlandırma işlemi yapması için dokunmatik etkileşim testi yapar.
     */
    fun hitTest(
        touchX: Float,
        touchY: Float,
        canvasWidth: Float,
        canvasHeight: Float,
        config: VisualizerConfig
    ): OverlayDragTarget? {
        if (canvasWidth <= 1f || canvasHeight <= 1f) return null
        val unit = canvasWidth / 360f
        val dragHitPadding = 14f * unit

        // 1. Özel metin objesini yokla
        if (config.customTextEnabled) {
            val customTextRect = computeCustomTextBounds(canvasWidth, canvasHeight, unit, config, isPreviewMode = true)
            if (customTextRect != null) {
                val expandedRect = RectF(
                    customTextRect.left - dragHitPadding,
                    customTextRect.top - dragHitPadding,
                    customTextRect.right + dragHitPadding,
                    customTextRect.bottom + dragHitPadding
                )
                if (expandedRect.contains(touchX, touchY)) {
                    return OverlayDragTarget.CUSTOM_TEXT
                }
            }
        }

        // 2. Şarkı başlığı / zaman çizelgesi grubunu yokla
        if (config.showTrackInfo || config.showTimeline) {
            val groupRect = computeTrackGroupBounds(canvasWidth, canvasHeight, unit, config, isPreviewMode = true)
            if (groupRect != null) {
                val expandedRect = RectF(
                    groupRect.left - dragHitPadding,
                    groupRect.top - dragHitPadding,
                    groupRect.right + dragHitPadding,
                    groupRect.bottom + dragHitPadding
                )
                if (expandedRect.contains(touchX, touchY)) {
                    return OverlayDragTarget.TRACK_GROUP
                }
            }
        }

        // 3. Ana spektrumu yokla (görselleştirici merkezine yakın alan)
        val visCenterX = config.visualizerGroupX * canvasWidth
        val visCenterY = config.visualizerGroupY * canvasHeight
        val minDim = Math.min(canvasWidth, canvasHeight)
        val visRadius = 0.42f * minDim

        val dx = touchX - visCenterX
        val dy = touchY - visCenterY
        if (dx * dx + dy * dy <= visRadius * visRadius) {
            return OverlayDragTarget.VISUALIZER_GROUP
        }
        return null
    }

    /**
     * Şarkı başlığı & zaman çizelgesi grubunun sınırlarını hesaplar.
     */
    private fun computeTrackGroupBounds(
        canvasWidth: Float,
        canvasHeight: Float,
        unit: Float,
        config: VisualizerConfig,
        isPreviewMode: Boolean
    ): RectF? {
        val title = resolveTitleText(config, isPreviewMode)
        val artist = resolveArtistText(config, isPreviewMode)
        val hasTitle = config.showTrackInfo && title.isNotEmpty()
        val hasArtist = config.showTrackInfo && artist.isNotEmpty()
        val hasTimeline = config.showTimeline

        if (!hasTitle && !hasArtist && !hasTimeline) return null

        val horizontalPadding = 12f * unit
        val groupWidthFraction = config.trackGroupWidthFraction.coerceIn(0.4f, 0.9f)
        val maxWidth = canvasWidth * groupWidthFraction
        val groupWidth = maxWidth.coerceAtMost(canvasWidth - 2f * horizontalPadding)

        var blockHeight = 0f
        if (hasTitle) blockHeight += 22f * unit
        if (hasArtist) blockHeight += 17f * unit
        if (hasTitle || hasArtist) {
            if (hasTimeline) blockHeight += 6f * unit
        }
        if (hasTimeline) blockHeight += 22f * unit

        val unclampedLeft = config.trackGroupX * canvasWidth
        val groupLeft = unclampedLeft.coerceIn(horizontalPadding, (canvasWidth - groupWidth - horizontalPadding).coerceAtLeast(horizontalPadding))
        
        val unclampedTop = config.trackGroupY * canvasHeight
        val groupTop = unclampedTop.coerceIn(horizontalPadding, (canvasHeight - blockHeight - horizontalPadding).coerceAtLeast(horizontalPadding))

        return RectF(groupLeft, groupTop, groupLeft + groupWidth, groupTop + blockHeight)
    }

    // Shared overlay drawing entry point.
    fun renderOverlays(
        canvas: Canvas,
        canvasWidth: Float,
        canvasHeight: Float,
        config: VisualizerConfig,
        bass: Float,
        currentPosMs: Long,
        totalDurationMs: Long,
        marqueeTimeSeconds: Float,
        isPreviewMode: Boolean,
        activeDragTarget: OverlayDragTarget? = null
    ) {
        if (canvasWidth <= 1f || canvasHeight <= 1f) return

        val unit = canvasWidth / 360f
        val colorOne = config.primaryColorHex.toInt()
        val colorTwo = config.secondaryColorHex.toInt()

        // 1. Sürükleme sırasında yardımcı hizalama kılavuzlarını (merkez dikey/yatay ekseni) çiz
        if (isPreviewMode && activeDragTarget != null) {
            drawAlignmentGuides(
                canvas, canvasWidth, canvasHeight, unit, config, activeDragTarget, colorOne, colorTwo
            )
        }

        // 2. Parça Bilgisi ve/veya Zaman Çizelgesini çiz
        if (config.showTrackInfo || config.showTimeline) {
            val isTrackGroupDragging = isPreviewMode && activeDragTarget == OverlayDragTarget.TRACK_GROUP
            drawTrackInfoAndTimelineGroup(
                canvas = canvas,
                canvasWidth = canvasWidth,
                canvasHeight = canvasHeight,
                unit = unit,
                config = config,
                bass = bass,
                primaryColor = colorOne,
                secondaryColor = colorTwo,
                currentPosMs = currentPosMs,
                totalDurationMs = totalDurationMs,
                marqueeTimeSeconds = marqueeTimeSeconds,
                isPreviewMode = isPreviewMode,
                isDragging = isTrackGroupDragging
            )
        }

        // 3. Özel Metin nesnesini çiz
        if (config.customTextEnabled) {
            val isCustomTextDragging = isPreviewMode && activeDragTarget == OverlayDragTarget.CUSTOM_TEXT
            drawCustomTextOverlay(
                canvas = canvas,
                canvasWidth = canvasWidth,
                canvasHeight = canvasHeight,
                unit = unit,
                config = config,
                bass = bass,
                primaryColor = colorOne,
                secondaryColor = colorTwo,
                isPreviewMode = isPreviewMode,
                isDragging = isCustomTextDragging
            )
        }

        // 4. Spektrum Görselleştiricinin sürüklenme durumu için kesikli çemberi çiz
        if (isPreviewMode && activeDragTarget == OverlayDragTarget.VISUALIZER_GROUP) {
            drawVisualizerDragFeedback(
                canvas, canvasWidth, canvasHeight, unit, config, colorOne
            )
        }
    }

    // ═══════════════════════════════════════════════
    // Draw calls
    // ═══════════════════════════════════════════════

    private fun drawTrackInfoAndTimelineGroup(
        canvas: Canvas,
        canvasWidth: Float,
        canvasHeight: Float,
        unit: Float,
        config: VisualizerConfig,
        bass: Float,
        primaryColor: Int,
        secondaryColor: Int,
        currentPosMs: Long,
        totalDurationMs: Long,
        marqueeTimeSeconds: Float,
        isPreviewMode: Boolean,
        isDragging: Boolean
    ) {
        val groupBounds = computeTrackGroupBounds(canvasWidth, canvasHeight, unit, config, isPreviewMode) ?: return
        val groupX = groupBounds.left
        val groupWidth = groupBounds.width()
        var currentY = groupBounds.top

        val titleText = resolveTitleText(config, isPreviewMode)
        val artistText = resolveArtistText(config, isPreviewMode)
        val hasTitle = config.showTrackInfo && titleText.isNotEmpty()
        val hasArtist = config.showTrackInfo && artistText.isNotEmpty()

        // Canlı sürükleme seçim sınırlarını (grup kutusunu) çiz
        if (isDragging) {
            drawDragSelectionBox(canvas, groupBounds, unit, primaryColor)
        }

        if (hasTitle) {
            val titleFontSize = 16.5f * unit
            val titlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = modernBoldTypeface
                textSize = titleFontSize
                color = Color.WHITE
                textAlign = Paint.Align.LEFT
            }
            // Bas seviyesine göre artan kontur parlaması
            val glow = 0.36f + 0.24f * bass
            val glowPaint = Paint(titlePaint).apply {
                style = Paint.Style.STROKE
                strokeWidth = 3.2f * unit
                color = withAlpha(primaryColor, glow.coerceAtMost(1f))
            }
            val fm = titlePaint.fontMetrics
            val titleBlockHeight = 22f * unit
            val baselineY = currentY - fm.ascent * 0.92f
            val textWidth = titlePaint.measureText(titleText)

            // Kırpma yaparak kontur sınırlarından dışarı taşmayı önle
            canvas.save()
            canvas.clipRect(groupX, currentY - 2f * unit, groupX + groupWidth, currentY + titleBlockHeight + 3f * unit)

            if (textWidth <= groupWidth) {
                // Normal sığar; kaydırmaya gerek duyulmuyor
                canvas.drawText(titleText, groupX, baselineY, glowPaint)
                canvas.drawText(titleText, groupX, baselineY, titlePaint)
            } else {
                // Sonsuz kayan (infinite marquee) şarkı adı
                val spacingGap = ""
                val loopUnit = titleText + spacingGap
                val loopWidth = titlePaint.measureText(loopUnit).coerceAtLeast(1f)
                val scrollSpeedPxPerSec = (0.125f * canvasWidth).coerceAtLeast(12f)
                val pauseSec = 1.15f
                val scrollSec = loopWidth / scrollSpeedPxPerSec
                val cycleSec = pauseSec + scrollSec
                val normalizedTime = (marqueeTimeSeconds % cycleSec + cycleSec) % cycleSec
                
                val startOffset = if (normalizedTime < pauseSec) {
                    0f
                } else {
                    ((normalizedTime - pauseSec) * scrollSpeedPxPerSec).coerceIn(0f, loopWidth)
                }
                
                val drawStr = loopUnit + titleText
                val startX = groupX - startOffset
                canvas.drawText(drawStr, startX, baselineY, glowPaint)
                canvas.drawText(drawStr, startX, baselineY, titlePaint)
            }
            canvas.restore()
            currentY += titleBlockHeight
        }

        if (hasArtist) {
            val artistFontSize = 12.5f * unit
            val artistPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = regularSansTypeface
                textSize = artistFontSize
                color = Color.argb(222, 214, 232, 255)
                textAlign = Paint.Align.LEFT
            }
            val shadowPaint = Paint(artistPaint).apply {
                color = Color.argb(170, 0, 0, 0)
            }
            val blockH = 17f * unit
            val baselineY = currentY - artistPaint.fontMetrics.ascent * 0.90f
            val fittedString = ellipsizeToWidth(artistText, artistPaint, groupWidth)
            canvas.drawText(fittedString, groupX + 1.2f * unit, baselineY + 1.2f * unit, shadowPaint)
            canvas.drawText(fittedString, groupX, baselineY, artistPaint)
            currentY += blockH
        }

        if ((hasTitle || hasArtist) && config.showTimeline) {
            currentY += 6f * unit
        }

        if (config.showTimeline) {
            val totalMs = if (totalDurationMs > 0L) totalDurationMs else 30_000L
            val currentClamped = currentPosMs.coerceIn(0L, totalMs)
            val progress = (currentClamped.toFloat() / totalMs.toFloat()).coerceIn(0f, 1f)
            
            // Zamanlayıcı çizgisi konteynır ayarları
            val trackH = 4.2f * unit
            val radius = trackH / 2f
            val trackTop = currentY + 2f * unit
            val trackBottom = trackTop + trackH
            
            // Zemin çizgisi arka plan karanlığı
            val bgRect = RectF(groupX, trackTop, groupX + groupWidth, trackBottom)
            val bgTrack = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = Color.argb(72, 255, 255, 255)
            }
            canvas.drawRoundRect(bgRect, radius, radius, bgTrack)
            
            // İlerleme dolgu progress çizgisi
            val fillRight = Math.max(trackH, groupWidth * progress) + groupX
            val fillRect = RectF(groupX, trackTop, fillRight, trackBottom)
            val fillGradient = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                shader = LinearGradient(
                    groupX, trackTop, groupX + groupWidth, trackBottom,
                    primaryColor, secondaryColor, Shader.TileMode.CLAMP
                )
            }
            canvas.drawRoundRect(fillRect, radius, radius, fillGradient)

            // Bas seviyesine göre büyüyen işaretçi topu
            val knobCenterX = (groupWidth * progress + groupX).coerceIn(groupX, groupX + groupWidth)
            val knobCenterY = (trackTop + trackBottom) * 0.5f
            val baseKnobRadius = 4.2f * unit
            val dynamicKnobRadius = baseKnobRadius + 2f * bass * unit
            
            val knobGlow = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = withAlpha(primaryColor, 0.42f + 0.30f * bass)
            }
            val knobTip = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = Color.WHITE
            }
            canvas.drawCircle(knobCenterX, knobCenterY, dynamicKnobRadius * 1.85f, knobGlow)
            canvas.drawCircle(knobCenterX, knobCenterY, dynamicKnobRadius, knobTip)

            // Geçen ve toplam süre etiketleri
            val timeFontSize = 9.8f * unit
            val timerTextPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                typeface = monoBoldTypeface
                textSize = timeFontSize
                color = Color.argb(215, 235, 242, 255)
            }
            val timerShadow = Paint(timerTextPaint).apply {
                color = Color.argb(175, 0, 0, 0)
            }

            val timeTextY = trackBottom + 12.5f * unit // Zamanlayıcı dikey baseline boşluğu
            val elapsedStr = formatDurationMs(currentClamped)
            val totalStr = formatDurationMs(totalMs)

            timerTextPaint.textAlign = Paint.Align.LEFT
            timerShadow.textAlign = Paint.Align.LEFT
            canvas.drawText(elapsedStr, groupX + 1f * unit, timeTextY + 1f * unit, timerShadow)
            canvas.drawText(elapsedStr, groupX, timeTextY, timerTextPaint)

            timerTextPaint.textAlign = Paint.Align.RIGHT
            timerShadow.textAlign = Paint.Align.RIGHT
            canvas.drawText(totalStr, groupX + groupWidth + 1f * unit, timeTextY + 1f * unit, timerShadow)
            canvas.drawText(totalStr, groupX + groupWidth, timeTextY, timerTextPaint)
        }
    }

    // Shared text sizing used by both drawing and drag hit-test.
    private fun computeCustomTextBounds(
        canvasWidth: Float,
        canvasHeight: Float,
        unit: Float,
        config: VisualizerConfig,
        isPreviewMode: Boolean
    ): RectF? {
        val rawContent = config.customText.trim().ifEmpty {
            if (isPreviewMode) "Metninizi Yazın" else ""
        }
        if (rawContent.isEmpty()) return null
        val textLines = rawContent.split(*charArrayOf())

        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = resolveTypeface(config.customTextFont)
            textSize = config.customTextSizeSp.coerceIn(10f, 64f) * unit
        }

        var maxLineWidth = 0f
        for (line in textLines) {
            val w = textPaint.measureText(line)
            if (w > maxLineWidth) maxLineWidth = w
        }

        val fm = textPaint.fontMetrics
        val lineHeight = (fm.descent - fm.ascent) * 1.15f
        val totalBodyHeight = textLines.size * lineHeight
        val pillPadH = 10f * unit
        val pillPadV = 6f * unit
        val pillWidth = (pillPadH * 2f + maxLineWidth).coerceAtMost(canvasWidth - 16f * unit)
        val pillHeight = 2f * pillPadV + totalBodyHeight

        val edgePadding = 8f * unit
        val pillCenterX = config.customTextX * canvasWidth
        val clampedCenterX = pillCenterX.coerceIn(pillWidth * 0.5f + edgePadding, (canvasWidth - edgePadding - pillWidth * 0.5f).coerceAtLeast(pillWidth * 0.5f + edgePadding))

        val pillCenterY = config.customTextY * canvasHeight
        val clampedCenterY = pillCenterY.coerceIn(pillHeight * 0.5f + edgePadding, (canvasHeight - edgePadding - pillHeight * 0.5f).coerceAtLeast(edgePadding + pillHeight * 0.5f))

        return RectF(clampedCenterX - pillWidth * 0.5f, clampedCenterY - pillHeight * 0.5f, clampedCenterX + pillWidth * 0.5f, clampedCenterY + pillHeight * 0.5f)
    }

    private fun drawCustomTextOverlay(
        canvas: Canvas,
        canvasWidth: Float,
        canvasHeight: Float,
        unit: Float,
        config: VisualizerConfig,
        bass: Float,
        primaryColor: Int,
        secondaryColor: Int,
        isPreviewMode: Boolean,
        isDragging: Boolean
    ) {
        val rawContent = config.customText.trim().ifEmpty {
            if (isPreviewMode) "Metninizi Yazın" else ""
        }
        if (rawContent.isEmpty()) return

        val pillBounds = computeCustomTextBounds(canvasWidth, canvasHeight, unit, config, isPreviewMode) ?: return
        val textLines = rawContent.split(*charArrayOf())

        val pulse = if (config.customTextBeatPulse) (1f + 0.14f * bass) else 1f
        val resolvedTextColor = config.customTextColor.resolveArgb(config.primaryColorHex, config.secondaryColorHex)

        canvas.save()
        if (pulse != 1f) {
            canvas.scale(pulse, pulse, pillBounds.centerX(), pillBounds.centerY())
        }

        // Yarı saydam arka plan ve yuvarlak çerçeve
        if (config.customTextBgBox) {
            val pillFill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = Color.argb(150, 10, 8, 22)
            }
            val pillOutline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeWidth = 1.6f * unit
                color = withAlpha(resolvedTextColor, 0.55f)
            }
            val rCorner = 10f * unit
            canvas.drawRoundRect(pillBounds, rCorner, rCorner, pillFill)
            canvas.drawRoundRect(pillBounds, rCorner, rCorner, pillOutline)
        }

        // Sürükle bırak seçim çizgileri
        if (isDragging) {
            drawDragSelectionBox(canvas, pillBounds, unit, secondaryColor)
        }

        // Çekirdek Metin fırçaları
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = resolveTypeface(config.customTextFont)
            textSize = config.customTextSizeSp.coerceIn(10f, 64f) * unit
            color = resolvedTextColor
            textAlign = Paint.Align.CENTER
        }

        val glowPaint = Paint(textPaint).apply {
            style = Paint.Style.STROKE
            strokeWidth = 4.2f * unit
            strokeJoin = Paint.Join.ROUND
            color = if (resolvedTextColor == Color.WHITE) {
                withAlpha(primaryColor, 0.58f + 0.25f * bass)
            } else {
                withAlpha(resolvedTextColor, 0.42f + 0.25f * bass)
            }
        }
        
        val shadowPaint = Paint(textPaint).apply {
            color = Color.argb(180, 0, 0, 0)
        }

        val fm = textPaint.fontMetrics
        val lineVertical = (fm.descent - fm.ascent) * 1.15f
        val combinedHeight = textLines.size * lineVertical
        val startingY = pillBounds.centerY() - combinedHeight * 0.5f

        var dy = startingY
        for (line in textLines) {
            val baseline = dy - fm.ascent
            val centerX = pillBounds.centerX()
            
            if (config.customTextGlow) {
                canvas.drawText(line, centerX, baseline, glowPaint)
            } else {
                canvas.drawText(line, centerX + 1.5f * unit, baseline + 1.5f * unit, shadowPaint)
            }
            canvas.drawText(line, centerX, baseline, textPaint)
            dy += lineVertical
        }
        canvas.restore()
    }

    // ═══════════════════════════════════════════════
    // Transform & View Interactions Helper
    // ═══════════════════════════════════════════════

    private fun drawDragSelectionBox(canvas: Canvas, bounds: RectF, unit: Float, accentColor: Int) {
        val expansion = 5f * unit
        val selRect = RectF(
            bounds.left - expansion,
            bounds.top - expansion,
            bounds.right + expansion,
            bounds.bottom + expansion
        )
        val outline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 1.8f * unit
            color = withAlpha(accentColor, 0.9f)
            pathEffect = DashPathEffect(floatArrayOf(6f * unit, 4f * unit), 0f)
        }
        canvas.drawRoundRect(selRect, 8f * unit, 8f * unit, outline)
    }

    private fun drawAlignmentGuides(
        canvas: Canvas,
        canvasWidth: Float,
        canvasHeight: Float,
        unit: Float,
        config: VisualizerConfig,
        activeTarget: OverlayDragTarget,
        primaryColor: Int,
        secondaryColor: Int
    ) {
        val (activeCX, activeCY) = when (activeTarget) {
            OverlayDragTarget.TRACK_GROUP -> {
                val bounds = computeTrackGroupBounds(canvasWidth, canvasHeight, unit, config, isPreviewMode = true)
                if (bounds != null) Pair(bounds.centerX(), bounds.centerY()) else Pair(config.trackGroupX * canvasWidth, config.trackGroupY * canvasHeight)
            }
            OverlayDragTarget.CUSTOM_TEXT -> {
                Pair(config.customTextX * canvasWidth, config.customTextY * canvasHeight)
            }
            OverlayDragTarget.VISUALIZER_GROUP -> {
                Pair(config.visualizerGroupX * canvasWidth, config.visualizerGroupY * canvasHeight)
            }
        }

        val centerX = canvasWidth * 0.5f
        val centerY = canvasHeight * 0.5f

        val snapThreshold = canvasWidth * 0.025f // Yakalama sınırı: genişliğin %2.5'i

        val snapsX = Math.abs(activeCX - centerX) <= snapThreshold
        val snapsY = Math.abs(activeCY - centerY) <= snapThreshold

        // Dikey Eksen Kılavuzu (Center X)
        val vGuidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = if (snapsX) 2.2f * unit else 1.2f * unit
            color = if (snapsX) withAlpha(primaryColor, 0.95f) else withAlpha(primaryColor, 0.35f)
            pathEffect = DashPathEffect(floatArrayOf(8f * unit, 5f * unit), 0f)
        }
        canvas.drawLine(centerX, 0f, centerX, canvasHeight, vGuidePaint)

        // Yatay Eksen Kılavuzu (Center Y)
        val hGuidePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = if (snapsY) 2.2f * unit else 1.2f * unit
            color = if (snapsY) withAlpha(secondaryColor, 0.95f) else withAlpha(secondaryColor, 0.35f)
            pathEffect = DashPathEffect(floatArrayOf(8f * unit, 5f * unit), 0f)
        }
        canvas.drawLine(0f, centerY, canvasWidth, centerY, hGuidePaint)

        // Uyarı etiketleri
        val labelPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            typeface = monoBoldTypeface
            textSize = 10f * unit
            color = Color.WHITE
            textAlign = Paint.Align.CENTER
        }
        val labelBgPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.FILL
            color = Color.argb(180, 15, 12, 30)
        }

        if (snapsX) {
            val txt = ""
            val rect = RectF(centerX - 22f * unit, 16f * unit, centerX + 22f * unit, 34f * unit)
            canvas.drawRoundRect(rect, 4f * unit, 4f * unit, labelBgPaint)
            canvas.drawText(txt, centerX, 29f * unit, labelPaint)
        }

        if (snapsY) {
            val txt = ""
            val rect = RectF(16f * unit, centerY - 10f * unit, 62f * unit, centerY + 10f * unit)
            canvas.drawRoundRect(rect, 4f * unit, 4f * unit, labelBgPaint)
            canvas.drawText(txt, 39f * unit, centerY + 3.5f * unit, labelPaint)
        }
    }

    private fun drawVisualizerDragFeedback(
        canvas: Canvas,
        canvasWidth: Float,
        canvasHeight: Float,
        unit: Float,
        config: VisualizerConfig,
        accentColor: Int
    ) {
        val activeCX = config.visualizerGroupX * canvasWidth
        val activeCY = config.visualizerGroupY * canvasHeight
        val r = 0.28f * Math.min(canvasWidth, canvasHeight)

        val hitOutline = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = 2f * unit
            color = withAlpha(accentColor, 0.9f)
            pathEffect = DashPathEffect(floatArrayOf(7f * unit, 5f * unit), 0f)
        }
        canvas.drawCircle(activeCX, activeCY, r, hitOutline)
    }

    // ═══════════════════════════════════════════════
    // Support core logic
    // ═══════════════════════════════════════════════

    private fun resolveTitleText(config: VisualizerConfig, isPreviewMode: Boolean): String {
        val userTitle = config.trackTitle.trim()
        if (userTitle.isNotEmpty()) return userTitle
        return if (config.audioUri != null || config.audioUrl.isNotBlank()) {
            "Bilinmeyen Parça"
        } else if (isPreviewMode) {
            "Şarkı Başlığı (Uzun İsimde Kayar)"
        } else {
            ""
        }
    }

    private fun resolveArtistText(config: VisualizerConfig, isPreviewMode: Boolean): String {
        val userArtist = config.trackArtist.trim()
        if (userArtist.isNotEmpty()) return userArtist
        val hasAudio = config.audioUri != null || config.audioUrl.isNotBlank()
        return if (!hasAudio && isPreviewMode && config.trackTitle.isBlank()) "" else ""
    }

    private fun ellipsizeToWidth(text: String, paint: Paint, maxWidth: Float): String {
        if (paint.measureText(text) <= maxWidth) return text
        val ellipsis = "..."
        val maxMeasured = (maxWidth - paint.measureText(ellipsis)).coerceAtLeast(0f)
        val count = paint.breakText(text, true, maxMeasured, null)
        if (count <= 0 || count >= text.length) return text
        return text.substring(0, count).trimEnd() + ellipsis
    }

    private fun formatDurationMs(ms: Long): String {
        val totalSeconds = (ms.coerceAtLeast(0L) / 1000L).toInt()
        val m = totalSeconds / 60
        val s = totalSeconds % 60
        return String.format(Locale.US, "", m, s)
    }

    private fun withAlpha(color: Int, alphaFraction: Float): Int {
        val scaled = (alphaFraction.coerceIn(0f, 1f) * 255f).toInt()
        return Color.argb(scaled, Color.red(color), Color.green(color), Color.blue(color))
    }
}
