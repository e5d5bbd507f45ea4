/*
 * Decodes a sampled bitmap using 1080, matching selectCenterBitmap; a null uri throws
 * NullPointerException.
 */
package com.example.visu45.ui.screens

import android.graphics.Bitmap
import android.net.Uri

import com.example.visu45.graphics.BitmapUtils

internal suspend fun StudioViewModel.restoreSmallBitmap(
    fileUri: Uri?
): Bitmap? = BitmapUtils.decodeSampledBitmapFromUri(appContext, fileUri!!, 1080)
