/*
 * Builds the editor studio screen by reading version metadata, turning the StudioViewModel's state
 * flows and player flows into Compose state, and registering system content pickers whose chosen
 * URIs go back to the view model. A disposable effect keyed on the lifecycle owner and context
 * hands setup to lifecycleObserverEffect, and a launched effect shows every toast message the
 * view model emits. The Scaffold gives versionMeta to EditorStudioTopBar for the top bar
 * and passes the padding, state holders and pickers to EditorStudioContent for the body.
 */
package com.example.visu45.ui.screens

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.visu45.AppVersionInfo
import com.example.visu45.model.BackgroundEffect
import com.example.visu45.model.ExportDuration
import com.example.visu45.model.ExportQuality
import com.example.visu45.model.NeonPalette
import com.example.visu45.model.OverlayFontStyle
import com.example.visu45.model.OverlayTextColor
import com.example.visu45.model.VisualizerConfig
import com.example.visu45.model.VisualizerType
import com.example.visu45.ui.components.VisualizerCanvas

@Composable
fun EditorStudioScreen(
    studioViewModel: StudioViewModel = viewModel()
) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    // Version metadata is resolved once per context
    val versionMeta = remember(context) { AppVersionInfo.resolve(context) }

    // A change to either key disposes this effect and runs it again; the helper's result is the
    // effect's return value, so it must supply the DisposableEffectResult.
    DisposableEffect(lifecycleOwner, context) {
        lifecycleObserverEffect(lifecycleOwner, context, studioViewModel)
    }

    // Route transient messages from the view model to the platform Toast.
    LaunchedEffect(studioViewModel) {
        // collect suspends for as long as the effect lives and is cancelled when the screen leaves
        // composition or the view model changes, when a new collector starts.
        studioViewModel.toastEvents.collect { message ->
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show()
        }
    }

    // Collect internal reactive states directly from the centralized studio controller
    val config = studioViewModel.config.collectAsState()
    // State objects rather than their values are handed down, so the value is read only where
    // .value is accessed.
    val bgBitmap = studioViewModel.bgBitmap.collectAsState()
    val centerBitmap = studioViewModel.centerBitmap.collectAsState()
    val urlInput = studioViewModel.urlInput.collectAsState()
    val isExporting = studioViewModel.isExporting.collectAsState()
    val exportProgress = studioViewModel.exportProgress.collectAsState()

    // Player flows resolved without passing the player object around
    val fftData = studioViewModel.player.fftData.collectAsState()
    val bassFrequency = studioViewModel.player.bassFrequency.collectAsState()
    val isPlaying = studioViewModel.player.isPlaying.collectAsState()
    val position = studioViewModel.player.playbackPositionMs.collectAsState()
    val duration = studioViewModel.player.trackDurationMs.collectAsState()

    // GetContent yields null when the picker is cancelled, so the let skips the view model call;
    // the two pickers below follow the same rule.
    val audioPicker = rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent()) { uri ->
        uri?.let { studioViewModel.selectLocalAudio(it) }
    }

    val bgImagePicker = rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent()) { uri ->
        uri?.let { studioViewModel.selectBackgroundImage(it) }
    }

    val centerImagePicker = rememberLauncherForActivityResult(contract = ActivityResultContracts.GetContent()) { uri ->
        uri?.let { studioViewModel.selectCenterImage(it) }
    }

    Scaffold(
        topBar = { EditorStudioTopBar(versionMeta) },
        containerColor = Color(0xFF07040D)
    ) { padding ->
        EditorStudioContent(padding, versionMeta, studioViewModel, config, exportProgress, audioPicker, urlInput, bgImagePicker, bgBitmap, centerImagePicker, centerBitmap, isExporting, fftData, bassFrequency, position, duration, isPlaying)
    }
}

/*
 * Builds the Editor Studio's top app bar and some small helpers for the screen. The lifecycle
 * helper runs inside a DisposableEffect: it adds an observer to the owner's lifecycle and returns
 * a dispose callback that removes it, so the observer is registered only while the effect is
 * active. The reader functions unwrap Compose State holders. Calling them during composition reads
 * the value, so the composable recomposes when that value changes. The top bar shows a fixed title
 * next to a small bordered badge with the version label.
 */

// Pauses playback when the screen stops, unless the activity is only changing configuration.
private fun DisposableEffectScope.lifecycleObserverEffect(
    lifecycleOwner: LifecycleOwner,
    context: Context,
    studioViewModel: StudioViewModel
): DisposableEffectResult {
    // Only ON_STOP does anything; every other lifecycle event passes through.
    val observer = LifecycleEventObserver { _, event ->
        if (event == Lifecycle.Event.ON_STOP) {
            // If the context is not an Activity, the safe cast gives null and the later check
            // treats it as not rotating, so playback still pauses.
            val activity = context as? Activity
            // Comparing with true turns a null activity into false instead of a nullable Boolean.
            val isRotating = activity?.isChangingConfigurations == true
            if (!isRotating) {
                studioViewModel.pausePlayback()
            }
        }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Removing the observer here stops it from pausing playback after the effect leaves
    // composition.
    return onDispose {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}

// ── Readers of the screen's state values ───────────────────────────────────────
private fun config(s: State<VisualizerConfig>) = s.value
/**
 * Returns null while no background image is set.
 */
private fun bgBitmap(s: State<ImageBitmap?>) = s.value
private fun centerBitmap(s: State<ImageBitmap?>) = s.value
private fun urlInput(s: State<String>) = s.value
private fun isExporting(s: State<Boolean>) = s.value
private fun exportProgress(s: State<Float>) = s.value
private fun fftData(s: State<FloatArray>) = s.value
private fun bassFrequency(s: State<Float>) = s.value
private fun isPlaying(s: State<Boolean>) = s.value
/**
 * Position and duration are both in milliseconds, so they can be compared directly.
 */
private fun playbackPositionMs(s: State<Long>) = s.value
private fun trackDurationMs(s: State<Long>) = s.value
/**
 * Config reader of the export chip items; the config flow always holds a value.
 */
internal fun editorStudioConfig(s: State<VisualizerConfig?>) = s.value!!

// ── Main Editor Studio Screen ──────────────────────────────────────────────────

@OptIn(ExperimentalMaterial3Api::class)
@Composable
internal fun EditorStudioTopBar(versionMeta: AppVersionInfo.VersionMeta) {
    TopAppBar(
        title = {
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text("Visu45 - Reels Studio", color = Color.White, fontSize = 18.sp)
                // The modifier order matters: clip comes before background so the fill is rounded,
                // and padding comes last so it sits inside the border.
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(6.dp))
                        .background(Color(0xFF1E1736))
                        .border(1.dp, Color(0xFF00E5FF).copy(alpha = 0.45f), RoundedCornerShape(6.dp))
                        .padding(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    // The badge text uses the border's accent color at full opacity.
                    Text(
                        versionMeta.compactLabel,
                        color = Color(0xFF00E5FF),
                        fontSize = 10.sp,
                    )
                }
            }
        },
        colors = TopAppBarDefaults.topAppBarColors(
            containerColor = Color(0xFF0F0C20),
        ),
    )
}

/*
 * Builds the editor body of the studio screen: a scrolling settings panel, a 9:16 live preview and
 * a version label. Every input is handed in as a State and read once at the top, so a change in
 * any of them recomposes this body. Controls never change state themselves: each tap, keystroke or
 * slider move calls a StudioViewModel method, and the new value reaches the screen only when
 * configState or another State updates. Picked files go through the three activity launchers,
 * whose results are handled where they were registered. Gestures on the preview canvas are sent to
 * the view model as overlay moves and background transforms.
 */

// Scaffold body of the editor screen: settings panel, live preview and version label.
@Composable
private fun EditorStudioContent(
    padding: PaddingValues,
    versionMeta: AppVersionInfo.VersionMeta,
    studioViewModel: StudioViewModel,
    configState: State<VisualizerConfig>,
    exportProgressState: State<Float>,
    audioPicker: ManagedActivityResultLauncher<String, Uri?>,
    urlInputState: State<String>,
    bgImagePicker: ManagedActivityResultLauncher<String, Uri?>,
    bgBitmapState: State<ImageBitmap?>,
    centerImagePicker: ManagedActivityResultLauncher<String, Uri?>,
    centerBitmapState: State<ImageBitmap?>,
    isExportingState: State<Boolean>,
    fftDataState: State<FloatArray>,
    bassFrequencyState: State<Float>,
    playbackPositionMsState: State<Long>,
    trackDurationMsState: State<Long>,
    isPlayingState: State<Boolean>
) {
    // Each `by` delegate reads its State's value inside this composable. That makes this scope a
    // reader, so a new config, progress value or FFT frame recomposes the panel and the preview.
    val config by configState
    val exportProgress by exportProgressState
    val urlInput by urlInputState
    val bgBitmap by bgBitmapState
    val centerBitmap by centerBitmapState
    val isExporting by isExportingState
    val fftData by fftDataState
    val bassFrequency by bassFrequencyState
    val playbackPositionMs by playbackPositionMsState
    val trackDurationMs by trackDurationMsState
    val isPlaying by isPlayingState

    // Scaffold padding is applied before verticalScroll, so scrolled content stays clear of the
    // bars. The horizontal LazyRows below scroll on the other axis, so they can sit inside this
    // vertical scroll.
    Column(
        modifier = Modifier.fillMaxSize().padding(padding).verticalScroll(rememberScrollState())
    ) {
        // Background comes before padding in the modifier chain, so the dark panel color also
        // fills the 12dp inset around the controls.
        Column(modifier = Modifier.fillMaxWidth().background(Color(0xFF120E24)).padding(12.dp)) {
            // ---------------------- AUDIO SOURCES SECTION ----------------------
            Text("1. Müzik Yükle (MP3 / WAV / FLAC / M4A / URL — 2048-FFT Tam Senkron)", color = Color.Gray, fontSize = 11.sp)
            // Device picker, URL field and load button share one row. The text field takes weight
            // 1f, so it gets whatever width the two buttons leave.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                Button(
                    onClick = { audioPicker.launch("audio/*") },
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00E5FF)),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                ) { Text("📁 Cihazdan", color = Color.Black, fontSize = 11.sp) }
                // The field is controlled by state: it shows urlInput, and each keystroke goes to
                // updateUrlInput. The text only changes on screen once the view model stores it.
                OutlinedTextField(
                    value = urlInput, onValueChange = { studioViewModel.updateUrlInput(it) }, modifier = Modifier.weight(1f).height(48.dp),
                    singleLine = true,
                    colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = Color(0xFF00E5FF), unfocusedBorderColor = Color(0xFF2A2040)),
                    placeholder = { Text("Direkt MP3 URL Bağlantısı", fontSize = 10.sp, color = Color.Gray) }
                )
                // loadAudioUrl takes no argument, so it works on the URL text the field already
                // pushed through updateUrlInput, not on anything read here.
                Button(
                    onClick = { studioViewModel.loadAudioUrl() }, colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFFF007F)),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 4.dp)
                ) { Text("🌐 Yükle", color = Color.White, fontSize = 11.sp) }
            }

            Spacer(modifier = Modifier.height(8.dp))
            // Two equal halves, each with weight 1f, one for the background picker and one for the
            // center logo picker. They are top-aligned so both stay level when only one shows its
            // clear button.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                // Inside each half the picker button takes weight 1f. When the 32dp clear button
                // appears, the picker shrinks to make room for it.
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(
                        onClick = { bgImagePicker.launch("image/*") }, modifier = Modifier.weight(1f), contentPadding = PaddingValues(4.dp)
                    ) { Text("🖼️ BG Resim", fontSize = 10.sp, color = Color.White) }
                    // The clear button shows when a background URI is set in config or a decoded
                    // bitmap is present. It stays visible as long as either one remains.
                    if (config.bgImageUri != null || bgBitmap != null) {
                        IconButton(onClick = { studioViewModel.clearBackgroundImage() }, modifier = Modifier.size(32.dp)) {
                            Text("❌", fontSize = 12.sp)
                        }
                    }
                }

                // Mirrors the background half for the center logo, using centerImagePicker and
                // clearCenterImage.
                Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedButton(
                        onClick = { centerImagePicker.launch("image/*") }, modifier = Modifier.weight(1f), contentPadding = PaddingValues(4.dp)
                    ) { Text("🖼️ Merkez Logo", fontSize = 10.sp, color = Color.White) }
                    // Same rule as the background: a center URI or a decoded center bitmap is
                    // enough to show the clear button.
                    if (config.centerImageUri != null || centerBitmap != null) {
                        IconButton(onClick = { studioViewModel.clearCenterImage() }, modifier = Modifier.size(32.dp)) {
                            Text("❌", fontSize = 12.sp)
                        }
                    }
                }
            }
            // The reset link appears only when the background transform differs from identity
            // (scale 1, both offsets 0). The floats are compared exactly, so any pinch or pan that
            // leaves a nonzero offset brings it up.
            if (config.bgScale != 1.0f || config.bgOffsetX != 0f || config.bgOffsetY != 0f) {
                Spacer(Modifier.height(4.dp))
                // Modifier.align(Alignment.End) works here because this sits in a Column scope,
                // which pushes the link to the panel's right edge.
                TextButton(onClick = { studioViewModel.resetBgTransform() }, modifier = Modifier.align(Alignment.End), contentPadding = PaddingValues(6.dp, 2.dp)) {
                    Text("🔍 Resim Dön/Sıfırla", color = Color(0xFFFF00FF), fontSize = 10.sp)
                }
            }

            // ---------------------- VISUALIZER TYPES ROW ----------------------
            Spacer(Modifier.height(8.dp))
            // The count in the heading comes from VisualizerType.entries.size, so it follows the
            // enum without edits here.
            Text("2. Visualizer Tipi (${VisualizerType.entries.size} Çeşit)", color = Color.Gray, fontSize = 11.sp)
            // Selector rows all use one pattern: one FilterChip per enum entry, marked selected
            // when it equals the matching config field, and a tap sends that entry to the view
            // model. LazyRow only composes the chips that are on screen.
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                items(VisualizerType.entries) { vt ->
                    FilterChip(
                        selected = config.visualizerType == vt,
                        onClick = { studioViewModel.setVisualizerType(vt) },
                        label = { Text(vt.displayName, fontSize = 10.sp) },
                        colors = FilterChipDefaults.filterChipColors(containerColor = Color(0xFF2A2A32), labelColor = Color.White, selectedContainerColor = Color(0xFF00E5FF), selectedLabelColor = Color.Black)
                    )
                }
            }

            // ---------------------- BACKGROUND EFFECT ROWS ----------------------
            Spacer(Modifier.height(8.dp))
            Text("3. Arka Plan Efekti", color = Color.Gray, fontSize = 11.sp)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Background effect chips follow the same pattern. The chosen value reaches the
                // preview through config.backgroundEffect.
                items(BackgroundEffect.entries) { be ->
                    FilterChip(
                        selected = config.backgroundEffect == be,
                        onClick = { studioViewModel.setBackgroundEffect(be) },
                        label = { Text(be.displayName, fontSize = 10.sp) },
                        colors = FilterChipDefaults.filterChipColors(containerColor = Color(0xFF2A2A32), labelColor = Color.White, selectedContainerColor = Color(0xFFFF00FF), selectedLabelColor = Color.White)
                    )
                }
            }

            // ---------------------- PALETTES ROW ----------------------
            Spacer(Modifier.height(8.dp))
            Text("4. Neon Renk Paleti", color = Color.Gray, fontSize = 11.sp)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The palette chip calls setNeonPalette. The preview border and canvas colors come
                // from config.primaryColorHex and secondaryColorHex, not from the palette enum
                // directly.
                items(NeonPalette.entries) { pt ->
                    FilterChip(
                        selected = config.primaryColorHex == pt.primaryHex && config.secondaryColorHex == pt.secondaryHex,
                        onClick = { studioViewModel.setNeonPalette(pt) },
                        label = { Text(pt.displayName, fontSize = 10.sp) },
                        colors = FilterChipDefaults.filterChipColors(containerColor = Color(0xFF2A2A32), labelColor = Color.White, selectedContainerColor = Color(0xFF00FFFF), selectedLabelColor = Color.Black)
                    )
                }
            }

            // ---------------------- DURATION & QUALITY SELECT ROW ----------------------
            Spacer(Modifier.height(8.dp))
            Text("5. Reels Video Süresi", color = Color.Gray, fontSize = 11.sp)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // Export duration is only stored in config here. Nothing in this body reads
                // config.exportDuration apart from the chip selection.
                items(ExportDuration.entries) { dur ->
                    FilterChip(
                        selected = config.exportDuration == dur,
                        onClick = { studioViewModel.setExportDuration(dur) },
                        label = { Text(dur.displayName, fontSize = 10.sp) },
                        colors = FilterChipDefaults.filterChipColors(containerColor = Color(0xFF2A2A32), labelColor = Color.White, selectedContainerColor = Color(0xFFB200FF), selectedLabelColor = Color.White)
                    )
                }
            }

            Spacer(Modifier.height(8.dp))
            Text("6. Çıktı Kalitesi (Çözünürlük)", color = Color.Gray, fontSize = 11.sp)
            LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                // The chosen quality's width and height are shown in the progress text while an
                // export runs.
                items(ExportQuality.entries) { q ->
                    FilterChip(
                        selected = config.exportQuality == q,
                        onClick = { studioViewModel.setExportQuality(q) },
                        label = { Text(q.displayName, fontSize = 10.sp) },
                        colors = FilterChipDefaults.filterChipColors(containerColor = Color(0xFF2A2A32), labelColor = Color.White, selectedContainerColor = Color(0xFF00E5FF), selectedLabelColor = Color.Black)
                    )
                }
            }

            // ---------------------- DRAGGABLE OVERLAYS SECTION (DRAG HANDLES) ----------------------
            Spacer(Modifier.height(10.dp))
            // The divider starts the overlay section. Everything below it controls elements drawn
            // on top of the preview.
            HorizontalDivider(color = Color(0xFF282042))
            Spacer(Modifier.height(8.dp))
            Text("7. Şarkı Bilgisi & Timeline Grubu (Sola Yaslı • Önizlemede Sürüklenebilir)", color = Color.Gray, fontSize = 11.sp)

            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Each chip flips only its own flag through its own setter.
                FilterChip(
                    selected = config.showTrackInfo,
                    onClick = { studioViewModel.setShowTrackInfo(!config.showTrackInfo) },
                    label = { Text("🎵 Şarkı Adı & Sanatçı", fontSize = 10.sp) },
                    colors = FilterChipDefaults.filterChipColors(containerColor = Color(0xFF1E1736), labelColor = Color.White, selectedContainerColor = Color(0xFF00E5FF), selectedLabelColor = Color.Black)
                )
                // The timeline chip flips only showTimeline, as the track info chip flips its flag.
                FilterChip(
                    selected = config.showTimeline,
                    onClick = { studioViewModel.setShowTimeline(!config.showTimeline) },
                    label = { Text("⏱️ Timeline Barı", fontSize = 10.sp) },
                    colors = FilterChipDefaults.filterChipColors(containerColor = Color(0xFF1E1736), labelColor = Color.White, selectedContainerColor = Color(0xFFFF007F), selectedLabelColor = Color.White)
                )
                // Sends the track info and timeline group back to its default position through the
                // view model. Useful after the group has been dragged on the preview.
                TextButton(
                    onClick = { studioViewModel.resetTrackGroupPosition() },
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text("🔄 Parça Blok", fontSize = 9.sp, color = Color(0xFFFFEE58))
                }
                // Calls resetVisualizerGroupPosition, the reset for the block dragged as the
                // center logo / visualizer group on the preview.
                TextButton(
                    onClick = { studioViewModel.resetVisualizerGroupPosition() },
                    contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)
                ) {
                    Text("➕ Logo Blok", fontSize = 9.sp, color = Color(0xFF76FF03))
                }
            }

            // The title and artist fields only exist while track info is shown. When it is hidden,
            // their values stay in config.
            if (config.showTrackInfo) {
                Spacer(Modifier.height(4.dp))
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                    // Weights of 1.2 and 1.0 split the row width left after the 6dp gap. The title
                    // gets 1.2/2.2, about 55%, and the artist about 45%.
                    OutlinedTextField(
                        value = config.trackTitle, onValueChange = { studioViewModel.updateTrackTitle(it) }, modifier = Modifier.weight(1.2f),
                        textStyle = LocalTextStyle.current.copy(fontSize = 12.sp),
                        label = { Text("Şarkı Adı Onayı:", fontSize = 10.sp, color = Color.Gray) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = Color(0xFF00E5FF), unfocusedBorderColor = Color(0xFF2A2040), focusedLabelColor = Color(0xFF00E5FF), unfocusedLabelColor = Color.Gray)
                    )
                    // Like the title field, this one is controlled by state. It shows
                    // config.trackArtist and sends each edit to updateTrackArtist.
                    OutlinedTextField(
                        value = config.trackArtist, onValueChange = { studioViewModel.updateTrackArtist(it) }, modifier = Modifier.weight(1.0f),
                        textStyle = LocalTextStyle.current.copy(fontSize = 12.sp),
                        label = { Text("Sanatçı Badge:", fontSize = 10.sp, color = Color.Gray) },
                        singleLine = true,
                        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = Color(0xFF00E5FF), unfocusedBorderColor = Color(0xFF2A2040), focusedLabelColor = Color(0xFF00E5FF), unfocusedLabelColor = Color.Gray)
                    )
                }
            }

            // Serbest Metin (Free Text) Yaz / Overlays Editor Section
            Spacer(Modifier.height(8.dp))
            // Toggle row for the free text overlay. The reset link beside the chip only appears
            // while the overlay is enabled.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.CenterVertically) {
                // Flips customTextEnabled from the value currently in config. Two quick taps
                // before config updates would both send the same negated value.
                FilterChip(
                    selected = config.customTextEnabled,
                    onClick = { studioViewModel.setCustomTextEnabled(!config.customTextEnabled) },
                    label = { Text("✍️ Serbest Yazı Ekle (TikTok Metin Oku)", fontSize = 10.sp) },
                    colors = FilterChipDefaults.filterChipColors(containerColor = Color(0xFF1E1736), labelColor = Color.White, selectedContainerColor = Color(0xFFFFD54F), selectedLabelColor = Color.Black)
                )
                // The position reset is offered only while the free text overlay is enabled, since
                // there is nothing to reset otherwise.
                if (config.customTextEnabled) {
                    TextButton(
                        onClick = { studioViewModel.resetCustomTextPosition() },
                        contentPadding = PaddingValues(horizontal = 6.dp, vertical = 2.dp)
                    ) {
                        Text("✍️ Serbest Yazı Blok", fontSize = 10.sp, color = Color(0xFF00E5FF))
                    }
                }
            }

            // The whole free text editor (content, size, font, color, effects) is composed only
            // while the overlay is enabled. Its settings stay in config while it is off.
            if (config.customTextEnabled) {
                // clip comes before background, so the fill follows the 10dp rounded corners.
                // Padding comes last, so it insets the controls inside the filled card.
                Column(modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp)).background(Color(0xFF1A1430)).padding(8.dp)) {
                    // Not single-line: line breaks are allowed, and maxLines = 3 caps the visible
                    // height at three lines, beyond which the field scrolls.
                    OutlinedTextField(
                        value = config.customText, onValueChange = { studioViewModel.updateCustomText(it) }, modifier = Modifier.fillMaxWidth(),
                        textStyle = LocalTextStyle.current.copy(fontSize = 12.sp),
                        label = { Text("Metin İçeriği:", fontSize = 10.sp, color = Color.Gray) },
                        maxLines = 3,
                        colors = OutlinedTextFieldDefaults.colors(focusedTextColor = Color.White, unfocusedTextColor = Color.White, focusedBorderColor = Color(0xFFFFD54F), unfocusedBorderColor = Color(0xFF342854), focusedLabelColor = Color(0xFFFFD54F), unfocusedLabelColor = Color.Gray)
                    )
                    Spacer(Modifier.height(6.dp))
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.CenterVertically) {
                        // The label shows the size cut to an integer, so 27.8 displays as 27. Its
                        // fixed 56dp width keeps the slider's start from moving as the number
                        // changes.
                        Text("Boyut: ${config.customTextSizeSp.toInt()}", fontSize = 10.sp, color = Color.LightGray, modifier = Modifier.width(56.dp))
                        // The slider keeps values inside 12f..52f and sends every drag step to
                        // setCustomTextSizeSp. No steps are set, so fractional sizes are sent.
                        Slider(
                            value = config.customTextSizeSp, onValueChange = { studioViewModel.setCustomTextSizeSp(it) }, modifier = Modifier.weight(1f), valueRange = 12f..52f,
                            colors = SliderDefaults.colors(thumbColor = Color(0xFFFFD54F), activeTrackColor = Color(0xFFFFD54F))
                        )
                    }
                    Text("Yazı Tipi", fontSize = 10.sp, color = Color.Gray)
                    // Font style and color rows use the same one-selected-chip pattern as the
                    // selectors above, keyed on customTextFont and customTextColor.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(OverlayFontStyle.entries) { s ->
                            FilterChip(
                                selected = config.customTextFont == s,
                                onClick = { studioViewModel.setCustomTextFont(s) },
                                label = { Text(s.displayName, fontSize = 10.sp) },
                                colors = FilterChipDefaults.filterChipColors(containerColor = Color(0xFF262630), labelColor = Color.White, selectedContainerColor = Color(0xFF00E5FF), selectedLabelColor = Color.Black)
                            )
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Text("Yazı Rengi", fontSize = 10.sp, color = Color.Gray)
                    // A tap sends the OverlayTextColor entry itself, not a color value. What color
                    // it maps to is up to the code that draws the overlay.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        items(OverlayTextColor.entries) { c ->
                            FilterChip(
                                selected = config.customTextColor == c,
                                onClick = { studioViewModel.setCustomTextColor(c) },
                                label = { Text(c.displayName, fontSize = 10.sp) },
                                colors = FilterChipDefaults.filterChipColors(containerColor = Color(0xFF262630), labelColor = Color.White, selectedContainerColor = Color(0xFFFFB300), selectedLabelColor = Color.Black)
                            )
                        }
                    }
                    Spacer(Modifier.height(4.dp))
                    Text("Metin Efektleri", fontSize = 10.sp, color = Color.Gray)
                    // The three effects are separate booleans in config, so glow, pulse and
                    // bg box can be on in any combination. Each chip flips only its own flag.
                    LazyRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        item { customTextGlowChip(config, studioViewModel) }
                        item { customTextBeatPulseChip(config, studioViewModel) }
                        item { customTextBgBoxChip(config, studioViewModel) }
                    }
                }
            }

            // ---------------------- EXPORT TRIGGER BUTTON ----------------------
            Spacer(Modifier.height(10.dp))
            // The button is disabled while isExporting is true, so this control cannot start a
            // second export until the view model clears the flag.
            Button(
                onClick = { studioViewModel.startVideoExport() },
                modifier = Modifier.fillMaxWidth().height(44.dp),
                enabled = !isExporting,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF00E5FF))
            ) {
                // The label text is fixed. The size actually rendered is the one shown in the
                // progress line from config.exportQuality.
                Text(
                    text = "🎬 1080x1920 (TikTok/Reels) Video Render Et (MP4 Video + Ses)",
                    color = Color.Black,
                    fontSize = 12.sp,
                    fontWeight = FontWeight.Bold
                )
            }
            // Progress UI exists only while isExporting is true. It disappears as soon as the flag
            // drops, whatever the last progress value was.
            if (isExporting) {
                Spacer(Modifier.height(6.dp))
                // Progress is passed as a lambda, so the indicator reads the current value when it
                // draws. It expects a fraction from 0 to 1.
                LinearProgressIndicator(progress = { exportProgress }, modifier = Modifier.fillMaxWidth(), color = Color(0xFFFF007F))
                // The percentage is the fraction times 100, cut to an integer. For example, 0.437
                // displays as %43 and only reaches %100 at a full 1.0.
                Text("${config.exportQuality.width}x${config.exportQuality.height} Full HD ses & video render ediliyor... %${(exportProgress * 100).toInt()}", color = Color.White, fontSize = 10.sp)
            }
        }

        // ---------------------- REAL-TIME LIVE VISUALIZER PREVIEWER WINDOW ----------------------
        Spacer(Modifier.height(6.dp))
        // A hint for the preview below. It is centered through the outer Column's horizontal align
        // and kept inside 16dp side padding.
        Text("✋ Önizleme ekranında Görselleri (Merkez Logo / Visualizer, Şarkı Bilgisi, Serbest Yazı) sürükleyip taşıyabilir, Arka Planı iki parmağınızla büyütebilirsiniz.", color = Color(0xFF00E5FF).copy(alpha = 0.85f), fontSize = 10.sp, modifier = Modifier.align(Alignment.CenterHorizontally).padding(horizontal = 16.dp))
        // aspectRatio(0.5625f) is width divided by height, that is 9:16. With 360dp of width left
        // after the 24dp side padding, the box is 640dp tall. The border uses the same primary
        // color as the canvas.
        Box(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 24.dp, vertical = 6.dp).aspectRatio(0.5625f)
                .clip(RoundedCornerShape(16.dp)).border(2.dp, Color(config.primaryColorHex), RoundedCornerShape(16.dp))
        ) {
            // The canvas gets the FFT frame, bass value, both bitmaps and the full config on every
            // recomposition. Gestures leave it only through the two callbacks, which pass the drag
            // target and deltas, or zoom and offsets, to the view model unchanged.
            VisualizerCanvas(
                fftData = fftData, bassFrequency = bassFrequency, visualizerType = config.visualizerType, backgroundEffect = config.backgroundEffect,
                primaryColor = Color(config.primaryColorHex), secondaryColor = Color(config.secondaryColorHex), bgBitmap = bgBitmap, centerBitmap = centerBitmap,
                overlayConfig = config, playbackPositionMs = playbackPositionMs, trackDurationMs = trackDurationMs,
                onDragOverlay = { target, dx, dy -> studioViewModel.moveOverlay(target, dx, dy) },
                onTransformBackground = { zoom, offX, offY -> studioViewModel.updateBgTransform(zoom, offX, offY) }
            )

            // Play/Pause toggle for the live preview
            Button(
                onClick = { studioViewModel.togglePlayPause() },
                modifier = Modifier.align(Alignment.TopEnd).padding(10.dp).clip(CircleShape),
                colors = ButtonDefaults.buttonColors(containerColor = Color.Black.copy(alpha = 0.62f)),
                contentPadding = PaddingValues(horizontal = 12.dp, vertical = 6.dp)
            ) {
                // The label follows isPlaying, not the tap. It switches only after togglePlayPause
                // changes the state the view model exposes.
                Text(if (isPlaying) "⏸ Duraklat" else "▶ Önizle", color = Color.White, fontSize = 11.sp)
            }
        }

        // ---------------------- VERSION LABEL ----------------------
        Text(
            text = versionMeta.fullLabel,
            color = Color.Gray.copy(alpha = 0.65f),
            fontSize = 10.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(top = 2.dp, bottom = 12.dp)
        )
    }
}

/*
 * Builds toggle chips for the editor's custom-text and display settings. Every chip takes its
 * selected state from a boolean in VisualizerConfig, and a click calls the matching
 * StudioViewModel setter with the opposite value. The chip's look follows the config it is given,
 * so it changes only when the caller recomposes with an updated config. The LazyListScope
 * extension adds its three chips as separate list items, while the three LazyItemScope composables
 * are each meant to be placed inside an item.
 */

// ─────────────────────────────────────────────────────────────
// EDITOR TOOLING
// ─────────────────────────────────────────────────────────────

private val PrimaryContainer = Color(0xFF342854)
private val CyberCyan = Color(0xFF00E5FF)
private val SurfaceVariantDark = Color(0xFF1E1736)
private val OnSurfaceMuted = Color.Gray

private fun androidx.compose.foundation.lazy.LazyListScope.customTextDisplayChips(
    config: VisualizerConfig,
    vm: StudioViewModel
) {
    // Each chip is its own lazy item, so the order of these calls sets the on-screen order. If
    // showTrackInfo is true, a click sends setShowTrackInfo(false).
    item { FilterChip(
        selected = config.showTrackInfo,
        onClick = { vm.setShowTrackInfo(!config.showTrackInfo) },
        label = { Text("TRACK INFO", fontSize = 9.sp, letterSpacing = 0.5.sp) },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = PrimaryContainer, selectedLabelColor = CyberCyan,
            containerColor = SurfaceVariantDark, labelColor = OnSurfaceMuted
        )
    ) }
    // The click flips the value captured from this composition's config rather than reading it
    // fresh.
    item { FilterChip(
        selected = config.showTimeline,
        onClick = { vm.setShowTimeline(!config.showTimeline) },
        label = { Text("TIMELINE", fontSize = 9.sp, letterSpacing = 0.5.sp) },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = PrimaryContainer, selectedLabelColor = CyberCyan,
            containerColor = SurfaceVariantDark, labelColor = OnSurfaceMuted
        )
    ) }
    // In this code the glow, pulse and bg box chips below do not check customTextEnabled, so they
    // show and toggle whether or not this flag is on.
    item { FilterChip(
        selected = config.customTextEnabled,
        onClick = { vm.setCustomTextEnabled(!config.customTextEnabled) },
        label = { Text("CUSTOM TEXT", fontSize = 9.sp, letterSpacing = 0.5.sp) },
        colors = FilterChipDefaults.filterChipColors(
            selectedContainerColor = PrimaryContainer, selectedLabelColor = CyberCyan,
            containerColor = SurfaceVariantDark, labelColor = OnSurfaceMuted
        )
    ) }
}

/** Glow toggle for the custom text */
@Composable
private fun LazyItemScope.customTextGlowChip(config: VisualizerConfig, vm: StudioViewModel) {
    // selected and the click handler read the same config object, so a selected chip always sends
    // false and an unselected one sends true.
    // Unlike the display chips, these chips use fixed literal colors with white labels in both
    // states, so selection shows only through the container color.
    FilterChip(
        selected = config.customTextGlow,
        onClick = { vm.setCustomTextGlow(!config.customTextGlow) },
        label = {
            Text(
                text = "GLOW",
                fontSize = 9.sp,
                letterSpacing = 0.5.sp,
                fontFamily = FontFamily.Monospace
            )
        },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Color(0xFF241C40),
            labelColor = Color.White,
            selectedContainerColor = Color(0xFF7C4DFF),
            selectedLabelColor = Color.White
        )
    )
}

/** Beat pulse toggle for custom text */
@Composable
private fun LazyItemScope.customTextBeatPulseChip(config: VisualizerConfig, vm: StudioViewModel) {
    // Follows the glow chip exactly; only the flag and the setter differ.
    FilterChip(
        selected = config.customTextBeatPulse,
        onClick = { vm.setCustomTextBeatPulse(!config.customTextBeatPulse) },
        label = {
            Text(
                text = "PULSE",
                fontSize = 9.sp,
                letterSpacing = 0.5.sp,
                fontFamily = FontFamily.Monospace
            )
        },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Color(0xFF241C40),
            labelColor = Color.White,
            selectedContainerColor = Color(0xFF7C4DFF),
            selectedLabelColor = Color.White
        )
    )
}

/** Background box toggle for custom text */
@Composable
private fun LazyItemScope.customTextBgBoxChip(config: VisualizerConfig, vm: StudioViewModel) {
    // setCustomTextBgBox receives the inverse of customTextBgBox from the same config.
    FilterChip(
        selected = config.customTextBgBox,
        onClick = { vm.setCustomTextBgBox(!config.customTextBgBox) },
        label = {
            Text(
                text = "BG BOX",
                fontSize = 9.sp,
                letterSpacing = 0.5.sp,
                fontFamily = FontFamily.Monospace
            )
        },
        colors = FilterChipDefaults.filterChipColors(
            containerColor = Color(0xFF241C40),
            labelColor = Color.White,
            selectedContainerColor = Color(0xFF7C4DFF),
            selectedLabelColor = Color.White
        )
    )
}
