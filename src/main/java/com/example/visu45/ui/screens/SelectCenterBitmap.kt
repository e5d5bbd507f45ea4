/*
 * Decodes the saved center image using 1080, the same value restoreSmallBitmap uses, and may
 * return null.
 */
package com.example.visu45.ui.screens

import android.graphics.Bitmap
import android.net.Uri

import com.example.visu45.graphics.BitmapUtils

internal suspend fun StudioViewModel.selectCenterBitmap(
    savedUri: Uri
): Bitmap? = BitmapUtils.decodeSampledBitmapFromUri(appContext, savedUri, 1080)
