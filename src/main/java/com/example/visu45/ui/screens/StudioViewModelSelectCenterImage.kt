/*
 * Stores a picked center image's URI in the config, then decodes it off the main thread into the
 * shown bitmap, emitting a toast when decoding yields null.
 */
package com.example.visu45.ui.screens

import android.graphics.Bitmap
import android.net.Uri

import androidx.compose.ui.graphics.asImageBitmap

import com.example.visu45.model.VisualizerConfig

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.withContext

suspend fun StudioViewModel.selectCenterImage(uri: Uri) {
    // If saving returns null, the original uri is used instead.
    val persisted = withContext(Dispatchers.IO) {
        saveCenterImageUri(uri)
    } ?: uri
    _config.update { it.copy(centerImageUri = persisted) }
    val bmp = withContext(Dispatchers.IO) {
        selectCenterBitmap(persisted)
    }
    if (bmp != null) {
        _centerBitmap.value = bmp.asImageBitmap()
    } else {
        // The last image must not stay on screen: the config and the saved file no longer hold it.
        _centerBitmap.value = null
        _toastEvents.tryEmit("Merkez görseli okunamadı.")
    }
}
