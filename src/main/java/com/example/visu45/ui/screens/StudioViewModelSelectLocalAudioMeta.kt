/*
 * Reads metadata for a local audio URI by passing the view model's app context and the URI to
 * AudioMetadataHelper.
 */
package com.example.visu45.ui.screens

import android.net.Uri

import com.example.visu45.audio.AudioMetadataHelper
import com.example.visu45.audio.AudioTrackMetadata

fun StudioViewModel.extractLocalAudioMetadata(uri: Uri): AudioTrackMetadata =
    AudioMetadataHelper.extractFromUri(appContext, uri)
