/*
 * Holds the editing state of the visualizer studio screen and turns user actions into updates of
 * one VisualizerConfig state flow, which the UI observes together with the decoded background and
 * logo bitmaps, the URL field, the export flags and one-shot toast messages. Audio picks go both
 * into the config and straight to the AudioVisualizerPlayer, and a background coroutine fills in
 * title and artist afterwards, but only if the same track is still selected. Picked images are
 * copied into two files in private app storage so that init can reload them on the next launch,
 * and clearing an image deletes its file. Export freezes the current config and hands it to
 * VideoRenderEngine, whose progress and completion callbacks drive the export flows.
 */
package com.example.visu45.ui.screens

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.visu45.audio.AudioVisualizerPlayer
import com.example.visu45.encoder.VideoRenderEngine
import com.example.visu45.graphics.OverlayDragTarget
import com.example.visu45.model.BackgroundEffect
import com.example.visu45.model.ExportDuration
import com.example.visu45.model.ExportQuality
import com.example.visu45.model.NeonPalette
import com.example.visu45.model.OverlayFontStyle
import com.example.visu45.model.OverlayTextColor
import com.example.visu45.model.VisualizerConfig
import com.example.visu45.model.VisualizerType
import java.io.File
import java.io.FileOutputStream
import kotlin.math.abs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import com.example.visu45.ui.screens.selectBackgroundImage as selectBackgroundImageFile
import com.example.visu45.ui.screens.selectCenterImage as selectCenterImageFile

/**
 * Every public setter rewrites _config through update, so concurrent edits from UI events and
 * coroutines each apply to the latest value and none is lost.
 */
class StudioViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * The application context lives as long as the process, so the player, the render engine and
     * the content resolver calls can hold it past any screen.
     */
    internal val appContext = application.applicationContext
    
    /**
     * Public so the UI can read playback state directly; this view model releases it in onCleared.
     */
    val player = AudioVisualizerPlayer(appContext)
    private val renderEngine = VideoRenderEngine(appContext)
    
    // Persistent local copies of the chosen background and logo images
    internal val persistentBgFile = File(appContext.filesDir, "persistent_bg.png")
    /**
     * saveUriToFile overwrites these fixed paths on each new pick, so only the latest background
     * and the latest logo are kept.
     */
    internal val persistentLogoFile = File(appContext.filesDir, "persistent_logo.png")
    
    /**
     * Single source of truth for everything the preview and the export render; the UI gets only
     * the read-only view below.
     */
    internal val _config = MutableStateFlow(VisualizerConfig())
    val config: StateFlow<VisualizerConfig> = _config.asStateFlow()

    /**
     * Decoded copy of bgImageUri, kept separately so the preview does not decode the image on each
     * frame; it stays null until a decode succeeds.
     */
    internal val _bgBitmap = MutableStateFlow<ImageBitmap?>(null)
    val bgBitmap: StateFlow<ImageBitmap?> = _bgBitmap.asStateFlow()

    internal val _centerBitmap = MutableStateFlow<ImageBitmap?>(null)
    val centerBitmap: StateFlow<ImageBitmap?> = _centerBitmap.asStateFlow()

    private val _urlInput = MutableStateFlow("")
    val urlInput: StateFlow<String> = _urlInput.asStateFlow()

    private val _isExporting = MutableStateFlow(false)
    val isExporting: StateFlow<Boolean> = _isExporting.asStateFlow()

    private val _exportProgress = MutableStateFlow(0f)
    val exportProgress: StateFlow<Float> = _exportProgress.asStateFlow()

    /**
     * No replay, so a message reaches only collectors present when it is sent; the extra buffer of
     * 4 lets tryEmit succeed without suspending while collectors are slow.
     */
    internal val _toastEvents = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val toastEvents: SharedFlow<String> = _toastEvents.asSharedFlow()

    init {
        // Restore the cached background and logo images
        restorePersistentImages()
    }

    /**
     * Runs once from init. The URI is put into the config before decoding, so a file that exists
     * but cannot be decoded still sets bgImageUri or centerImageUri while the bitmap stays null.
     */
    private fun restorePersistentImages() {
        viewModelScope.launch {
            // Restore background image
            if (persistentBgFile.exists() && persistentBgFile.length() > 0) {
                val fileUri = Uri.fromFile(persistentBgFile)
                _config.update { it.copy(bgImageUri = fileUri) }
                // Decoding runs on the IO dispatcher; a null bitmap leaves the flow unchanged.
                val decoded = withContext(Dispatchers.IO) { restoreLargeBitmap(fileUri) }
                decoded?.let { _bgBitmap.value = it.asImageBitmap() }
            }

            // Restore logo image
            if (persistentLogoFile.exists() && persistentLogoFile.length() > 0) {
                val logoFileUri = Uri.fromFile(persistentLogoFile)
                _config.update { it.copy(centerImageUri = logoFileUri) }
                val decodedLogo = withContext(Dispatchers.IO) { restoreSmallBitmap(logoFileUri) }
                decodedLogo?.let { _centerBitmap.value = it.asImageBitmap() }
            }
        }
    }

    /**
     * Only stores the typed text; nothing is loaded until loadAudioUrl reads it.
     */
    fun updateUrlInput(value: String) {
        _urlInput.value = value
    }

    /**
     * The config is updated and playback starts at once, while title and artist are read later on
     * the IO dispatcher.
     */
    fun selectLocalAudio(uri: Uri) {
        // Take persistable read permission for the picked file
        tryTakeReadPermission(uri)
        
        // Reset URL audio when picking local audio
        _config.update { it.copy(audioUri = uri, audioUrl = "") }
        player.playUri(uri)
        viewModelScope.launch {
            val meta = withContext(Dispatchers.IO) { extractLocalAudioMetadata(uri) }
            // Only apply if the same track is still selected
            _config.update { current ->
                if (current.audioUri == uri) {
                    current.copy(trackTitle = meta.title, trackArtist = meta.artist)
                } else {
                    current
                }
            }
        }
    }

    /**
     * Blank or whitespace-only input returns before any state changes, so the current track keeps
     * playing.
     */
    fun loadAudioUrl() {
        val urlString = _urlInput.value.trim()
        if (urlString.isBlank()) return
        
        // Reset local audio when loading external URL track
        _config.update { it.copy(audioUri = null, audioUrl = urlString) }
        player.playUrl(urlString)
        viewModelScope.launch {
            val meta = withContext(Dispatchers.IO) { loadAudioMetadata(urlString) }
            // Only apply if the same URL is still selected
            _config.update { current ->
                if (current.audioUrl == urlString) {
                    current.copy(trackTitle = meta.title, trackArtist = meta.artist)
                } else {
                    current
                }
            }
        }
    }

    /**
     * The picked image is copied into persistentBgFile and the config points at that copy, so the
     * background survives a restart even after the picker's grant lapses.
     */
    fun selectBackgroundImage(uri: Uri) {
        tryTakeReadPermission(uri)
        // If the copy throws, the original picked URI is used instead, so this session still
        // works but nothing is saved for the next launch.
        viewModelScope.launch { selectBackgroundImageFile(uri) }
    }

    /**
     * Same copy-then-decode path as selectBackgroundImage, but writes the logo file and the center
     * bitmap.
     */
    fun selectCenterImage(uri: Uri) {
        tryTakeReadPermission(uri)
        viewModelScope.launch { selectCenterImageFile(uri) }
    }

    /**
     * The saved file is deleted before the config and bitmap are cleared, so
     * restorePersistentImages will not bring the background back on the next launch.
     */
    fun clearBackgroundImage() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { clearBackgroundImageFile() }
            _config.update { it.copy(bgImageUri = null) }
            _bgBitmap.value = null
        }
    }

    /**
     * Clears the logo the same way clearBackgroundImage clears the background.
     */
    fun clearCenterImage() {
        viewModelScope.launch {
            withContext(Dispatchers.IO) { clearCenterImageFile() }
            _config.update { it.copy(centerImageUri = null) }
            _centerBitmap.value = null
        }
    }

    /**
     * Runs on the caller's dispatcher; both callers wrap it in Dispatchers.IO because it does
     * blocking stream copies.
     */
    internal fun saveUriToFile(sourceUri: Uri, targetFile: File): Uri? {
        return try {
            appContext.contentResolver.openInputStream(sourceUri)?.use { input ->
                FileOutputStream(targetFile).use { output ->
                    input.copyTo(output)
                }
            }
            Uri.fromFile(targetFile)
        } catch (e: Exception) {
            // Any exception is logged and turned into null, which callers take as the signal to
            // fall back to the source URI.
            e.printStackTrace()
            null
        }
    }

    fun setVisualizerType(type: VisualizerType) {
        _config.update { it.copy(visualizerType = type) }
    }

    fun setBackgroundEffect(effect: BackgroundEffect) {
        _config.update { it.copy(backgroundEffect = effect) }
    }

    /**
     * Only the two hex colors are copied from the palette, so the config holds the colors
     * themselves and not the palette.
     */
    fun setNeonPalette(palette: NeonPalette) {
        _config.update {
            it.copy(
                primaryColorHex = palette.primaryHex,
                secondaryColorHex = palette.secondaryHex
            )
        }
    }

    fun setExportDuration(duration: ExportDuration) {
        _config.update { it.copy(exportDuration = duration) }
    }

    fun setExportQuality(quality: ExportQuality) {
        _config.update { it.copy(exportQuality = quality) }
    }

    fun setShowTrackInfo(show: Boolean) {
        _config.update { it.copy(showTrackInfo = show) }
    }

    fun updateTrackTitle(title: String) {
        _config.update { it.copy(trackTitle = title) }
    }

    fun updateTrackArtist(artist: String) {
        _config.update { it.copy(trackArtist = artist) }
    }

    fun setShowTimeline(show: Boolean) {
        _config.update { it.copy(showTimeline = show) }
    }

    /**
     * Restores the default track-info anchor, given as fractions of the frame: 6% from the left
     * and 82% from the top.
     */
    fun resetTrackGroupPosition() {
        _config.update {
            it.copy(
                trackGroupX = 0.06f,
                trackGroupY = 0.82f
            )
        }
    }

    fun setCustomTextEnabled(enabled: Boolean) {
        _config.update { it.copy(customTextEnabled = enabled) }
    }

    /**
     * Non-blank text turns the overlay on, but clearing the text keeps the current enabled flag
     * instead of turning it off.
     */
    fun updateCustomText(text: String) {
        _config.update {
            it.copy(
                customText = text,
                // Typing text automatically enables the overlay
                customTextEnabled = if (text.isNotBlank()) true else it.customTextEnabled
            )
        }
    }

    fun setCustomTextSizeSp(sizeSp: Float) {
        // The size is held within 12 to 56 sp; a slider value of 60 is stored as 56.
        _config.update { it.copy(customTextSizeSp = sizeSp.coerceIn(12f, 56f)) }
    }

    fun setCustomTextFont(font: OverlayFontStyle) {
        _config.update { it.copy(customTextFont = font) }
    }

    fun setCustomTextColor(color: OverlayTextColor) {
        _config.update { it.copy(customTextColor = color) }
    }

    fun setCustomTextGlow(enabled: Boolean) {
        _config.update { it.copy(customTextGlow = enabled) }
    }

    fun setCustomTextBeatPulse(enabled: Boolean) {
        _config.update { it.copy(customTextBeatPulse = enabled) }
    }

    fun setCustomTextBgBox(enabled: Boolean) {
        _config.update { it.copy(customTextBgBox = enabled) }
    }

    fun resetCustomTextPosition() {
        _config.update {
            it.copy(customTextX = 0.5f, customTextY = 0.12f)
        }
    }

    fun resetVisualizerGroupPosition() {
        _config.update {
            it.copy(visualizerGroupX = 0.5f, visualizerGroupY = 0.5f)
        }
    }

    /**
     * Pinch and drag arrive as relative steps: scale is multiplied and offsets are added, then
     * both are clamped. For example, bgScale 2 times 1.5 gives 3, the limit is 0.4 + 0.75 × 2 =
     * 1.9, and an offset of 1.8 plus a pan of 0.3 is cut from 2.1 to 1.9.
     */
    fun updateBgTransform(scaleMultiplier: Float, panDx: Float, panDy: Float) {
        _config.update { current ->
            val newScale = (current.bgScale * scaleMultiplier).coerceIn(1f, 5f)

            // Elastic panning bounds: the pan range grows with the scale,
            // [-(0.4 + 0.75*(newScale-1)), 0.4 + 0.75*(newScale-1)]
            val limitRange = 0.4f + 0.75f * (newScale - 1f)

            // Offsets are clamped against the new scale, so zooming out can pull an existing
            // offset back inside the smaller range.
            val newOffsetX = (current.bgOffsetX + panDx).coerceIn(-limitRange, limitRange)
            val newOffsetY = (current.bgOffsetY + panDy).coerceIn(-limitRange, limitRange)

            current.copy(
                bgScale = newScale,
                bgOffsetX = newOffsetX,
                bgOffsetY = newOffsetY
            )
        }
    }

    fun resetBgTransform() {
        _config.update { current ->
            current.copy(bgScale = 1f, bgOffsetX = 0f, bgOffsetY = 0f)
        }
    }

    /**
     * Drags are in normalized frame units, and each target has its own clamp range. An axis within
     * 0.02 of the center snaps to 0.5; for example, a y of 0.47 moved by 0.015 gives 0.485, which
     * is 0.015 from the center and becomes 0.5.
     */
    fun moveOverlay(target: OverlayDragTarget, normDx: Float, normDy: Float) {
        val snapThreshold = 0.02f
        _config.update { current ->
            when (target) {
                OverlayDragTarget.TRACK_GROUP -> {
                    // The track group snaps only vertically; its x range of 0.02 to 0.86 leaves
                    // room to the right of the anchor.
                    val newX = (current.trackGroupX + normDx).coerceIn(0.02f, 0.86f)
                    var newY = (current.trackGroupY + normDy).coerceIn(0.02f, 0.94f)
                    if (abs(newY - 0.5f) < snapThreshold) newY = 0.5f
                    current.copy(trackGroupX = newX, trackGroupY = newY)
                }
                OverlayDragTarget.CUSTOM_TEXT -> {
                    var newX = (current.customTextX + normDx).coerceIn(0.04f, 0.96f)
                    var newY = (current.customTextY + normDy).coerceIn(0.04f, 0.96f)
                    if (abs(newX - 0.5f) < snapThreshold) newX = 0.5f
                    if (abs(newY - 0.5f) < snapThreshold) newY = 0.5f
                    current.copy(customTextX = newX, customTextY = newY)
                }
                OverlayDragTarget.VISUALIZER_GROUP -> {
                    // The visualizer group stays between 12% and 88% of the frame on both axes.
                    var newX = (current.visualizerGroupX + normDx).coerceIn(0.12f, 0.88f)
                    var newY = (current.visualizerGroupY + normDy).coerceIn(0.12f, 0.88f)
                    if (abs(newX - 0.5f) < snapThreshold) newX = 0.5f
                    if (abs(newY - 0.5f) < snapThreshold) newY = 0.5f
                    current.copy(visualizerGroupX = newX, visualizerGroupY = newY)
                }
            }
        }
    }

    /**
     * The current audio URI and URL are both passed, so the player can start the selected source
     * if nothing is loaded yet.
     */
    fun togglePlayPause() {
        val cfg = _config.value
        player.togglePlayPause(cfg.audioUri, cfg.audioUrl)
    }

    fun pausePlayback() {
        player.pause()
    }

    /**
     * The _isExporting check makes a second tap during a render do nothing; the flag is reset only
     * in onCompleted.
     */
    fun startVideoExport() {
        if (_isExporting.value) return
        
        // Pause live playback before exporting
        if (player.isPlaying.value) {
            player.pause()
        }

        _isExporting.value = true
        // Progress starts above zero so the bar shows movement before the engine's first callback.
        _exportProgress.value = 0.03f
        
        // The config is captured here, so edits made while rendering do not change the video being
        // produced.
        val snapshotConfig = _config.value
        
        viewModelScope.launch {
            renderEngine.renderReelsVideo(
                config = snapshotConfig,
                onProgress = { progress ->
                    _exportProgress.value = progress.coerceIn(0f, 1f)
                },
                onCompleted = { result ->
                    _isExporting.value = false
                    if (result != null) {
                        // A render that had an audio source but could not attach it gets a warning
                        // message with the saved path instead of the success message.
                        val msg = if (result.hadAudioSource && !result.audioAttached) {
                            "⚠️ Video kaydedildi ancak ses kaynağı eklenemedi:\n${result.savedDisplayPath}"
                        } else {
                            "🎬 Reels Videosu Galeriye Kaydedildi:\n${result.savedDisplayPath}"
                        }
                        _toastEvents.tryEmit(msg)
                    } else {
                        // A null result means the render failed, and only a generic error message
                        // is sent.
                        _toastEvents.tryEmit("Render Hatası Oluştu!")
                    }
                }
            )
        }
    }

    /**
     * Any exception is caught and ignored, so callers continue with whatever temporary access the
     * picker granted.
     */
    private fun tryTakeReadPermission(uri: Uri) {
        try {
            appContext.contentResolver.takePersistableUriPermission(
                uri,
                Intent.FLAG_GRANT_READ_URI_PERMISSION
            )
        } catch (e: Exception) {
            // Might fail if the URI is not a persistable grant, safely ignored
        }
    }

    /**
     * The player is released before the base class clears, so audio resources do not outlive the
     * screen's view model.
     */
    override fun onCleared() {
        player.release()
        super.onCleared()
    }
}
