/*
 * Title and artist of the selected audio track, as read from its tags or its URL, for the
 * track info fields of the config.
 */
package com.example.visu45.audio

data class AudioTrackMetadata(
    val title: String,
    val artist: String
)
