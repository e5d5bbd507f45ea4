/*
 * Extracts track metadata from a URL string by delegating unchanged to AudioMetadataHelper.
 */
package com.example.visu45.ui.screens

import com.example.visu45.audio.AudioMetadataHelper
import com.example.visu45.audio.AudioTrackMetadata

internal suspend fun StudioViewModel.loadAudioMetadata(
    trimmed: String
): AudioTrackMetadata = AudioMetadataHelper.extractFromUrl(trimmed)
