/*
 * Copies a picked background into app storage on the IO dispatcher, stores the resulting uri in
 * config, then decodes it for display or emits a toast on failure.
 */
package com.example.visu45.ui.screens

import android.net.Uri

import androidx.compose.ui.graphics.asImageBitmap

import com.example.visu45.graphics.BitmapUtils

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

internal suspend fun StudioViewModel.selectBackgroundImage(uri: Uri) {
    // Fall back to the original uri when the copy into app storage fails
    val savedUri = withContext(Dispatchers.IO) {
        saveUriToFile(uri, persistentBgFile)
    } ?: uri
    // Config is updated before decoding, so it keeps the uri even when decoding fails.
    _config.update { it.copy(bgImageUri = savedUri) }

    val bmp = withContext(Dispatchers.IO) {
        BitmapUtils.decodeSampledBitmapFromUri(appContext, savedUri, 2160)
    }
    if (bmp != null) {
        _bgBitmap.value = bmp.asImageBitmap()
    } else {
        // The last image must not stay on screen: the config and the saved file no longer hold it.
        _bgBitmap.value = null
        _toastEvents.tryEmit("Arka plan görseli okunamadı.")
    }
}
