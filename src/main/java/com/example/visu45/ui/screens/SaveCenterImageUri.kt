/*
 * Saves the picked uri into the persistent logo file through saveUriToFile.
 */
package com.example.visu45.ui.screens

import android.net.Uri

internal suspend fun StudioViewModel.saveCenterImageUri(
    uri: Uri
): Uri? = saveUriToFile(uri, persistentLogoFile)
