/*
 * Reads the title and artist of an audio source: tags of a local file through
 * MediaMetadataRetriever, or the last path segment of a URL. Both calls block, so callers run them
 * off the main thread.
 */
package com.example.visu45.audio

import android.content.Context
import android.media.MediaMetadataRetriever
import android.net.Uri

object AudioMetadataHelper {

    fun extractFromUri(context: Context, uri: Uri): AudioTrackMetadata {
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(context, uri)
            // Missing tags become empty strings through orEmpty, so the title and artist
            // fields are never null.
            AudioTrackMetadata(
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE).orEmpty(),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST).orEmpty()
            )
        } catch (e: Exception) {
            // A source the retriever cannot open yields blank metadata, which still
            // overwrites any title or artist typed earlier.
            AudioTrackMetadata("", "")
        } finally {
            // Runs on success and on failure, so the native retriever is freed whatever
            // happens.
            retriever.release()
        }
    }

    /**
     * The title is just the last path segment and the artist is empty; for a URL whose path ends
     * in /music/song.mp3 the title becomes song.mp3, and a URL with no path gives an empty title.
     */
    fun extractFromUrl(url: String): AudioTrackMetadata =
        AudioTrackMetadata(Uri.parse(url).lastPathSegment.orEmpty(), "")
}
