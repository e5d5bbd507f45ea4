/*
 * Deletes the persisted background image file, doing nothing when it is absent.
 */
package com.example.visu45.ui.screens

internal suspend fun StudioViewModel.clearBackgroundImageFile() {
    if (persistentBgFile.exists()) {
        persistentBgFile.delete()
    }
}
