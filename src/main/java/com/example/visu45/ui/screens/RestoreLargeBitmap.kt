/*
 * Decodes a sampled bitmap using 2160, the value background selection uses; a null uri throws
 * NullPointerException.
 */
package com.example.visu45.ui.screens

import android.graphics.Bitmap
import android.net.Uri

import com.example.visu45.graphics.BitmapUtils

internal suspend fun StudioViewModel.restoreLargeBitmap(
    fileUri: Uri?
): Bitmap? = BitmapUtils.decodeSampledBitmapFromUri(appContext, fileUri!!, 2160)
