/*
 * Deletes the persisted logo file behind the center image, if present.
 */
package com.example.visu45.ui.screens

internal suspend fun StudioViewModel.clearCenterImageFile() {
    if (persistentLogoFile.exists()) {
        persistentLogoFile.delete()
    }
}
