/*
 * Builds the Editor Studio's top app bar and some small helpers for the screen. The lifecycle
 * helper runs inside a DisposableEffect: it adds an observer to the owner's lifecycle and returns
 * a dispose callback that removes it, so the observer is registered only while the effect is
 * active. The reader functions unwrap Compose State holders. Calling them during composition reads
 * the value, so the composable recomposes when that value changes. The top bar shows a fixed title
 * next to a small bordered badge with the version label.
 */
package com.example.visu45.ui.screens

import android.app.Activity
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.example.visu45.AppVersionInfo
import com.example.visu45.model.VisualizerConfig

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

// ── Main Editor Studio Screen ──────────────────────────────────────────────────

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
