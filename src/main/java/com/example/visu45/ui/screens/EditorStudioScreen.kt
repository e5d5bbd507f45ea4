/*
 * Builds the editor studio screen by reading version metadata, turning the StudioViewModel's state
 * flows and player flows into Compose state, and registering system content pickers whose chosen
 * URIs go back to the view model. A disposable effect keyed on the lifecycle owner and context
 * hands setup to editorStudioScreenLambda10, and a launched effect shows every toast message the
 * view model emits. The Scaffold gives versionMeta to editorStudioScreenLambda17 for the top bar
 * and passes the state holders, pickers and padding to editorStudioScreenLambda18 for the body.
 */
package com.example.visu45.ui.screens

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.example.visu45.AppVersionInfo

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
        editorStudioScreenLambda10(lifecycleOwner, context, studioViewModel, this)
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
        topBar = { editorStudioScreenLambda17(versionMeta) },
        containerColor = Color(0xFF07040D)
    ) { padding ->
        editorStudioScreenLambda18(versionMeta, studioViewModel, config, exportProgress, audioPicker, urlInput, bgImagePicker, bgBitmap, centerImagePicker, centerBitmap, isExporting, fftData, bassFrequency, position, duration, isPlaying, padding)
    }
}
