/*
 * Bitmap helpers shared by the preview, the export and the image pickers: the centred crop window
 * that fills a target of another aspect ratio, and a decode that samples large images down so
 * their longer side fits a limit.
 */
package com.example.visu45.graphics

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri

object BitmapUtils {

    /** The part of an input image, in input pixels, that is drawn onto the target. */
    data class CropWindow(val left: Int, val top: Int, val width: Int, val height: Int)

    /**
     * The largest centred window of the input with the target's aspect ratio. For example, a
     * 2000x1000 input and a 1080x1920 target give a 562x1000 window starting at x = 719.
     */
    fun computeCenterCropWindow(inputWidth: Int, inputHeight: Int, targetWidth: Int, targetHeight: Int): CropWindow {
        val targetAspect = targetWidth.toFloat() / targetHeight.coerceAtLeast(1)
        return if (inputWidth.toFloat() / inputHeight.coerceAtLeast(1) > targetAspect) {
            val width = (inputHeight * targetAspect).toInt().coerceIn(1, inputWidth.coerceAtLeast(1))
            CropWindow((inputWidth - width) / 2, 0, width, inputHeight)
        } else {
            val height = (inputWidth / targetAspect).toInt().coerceIn(1, inputHeight.coerceAtLeast(1))
            CropWindow(0, (inputHeight - height) / 2, inputWidth, height)
        }
    }

    /**
     * Reads the image size first, then decodes with the smallest power-of-two inSampleSize that
     * brings the longer side within maxDim: a 3000 px image and 2160 give 2, so 1500 px. Returns
     * null when the uri cannot be read or is not an image.
     */
    fun decodeSampledBitmapFromUri(context: Context, uri: Uri, maxDim: Int): Bitmap? = try {
        val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, bounds) }
        if (bounds.outWidth <= 0 || bounds.outHeight <= 0) {
            null
        } else {
            var sampleSize = 1
            while (maxOf(bounds.outWidth, bounds.outHeight) / sampleSize > maxDim) sampleSize *= 2
            val options = BitmapFactory.Options().apply { inSampleSize = sampleSize }
            context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, options) }
        }
    } catch (e: Exception) {
        null
    }
}
