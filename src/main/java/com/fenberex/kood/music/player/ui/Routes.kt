/*
 * Holds navigation route patterns with brace placeholders, alongside builders that fill those
 * placeholders to produce concrete route strings.
 */
package com.fenberex.kood.music.player.ui

import android.net.Uri

object Routes {
    const val HOME = "home"
    const val SEARCH = "search"
    const val PLAYER = "player"

    const val SETTINGS = "settings"
    const val EQUALIZER = "equalizer"
    const val ARTIST      = "artist/{name}"
    const val PLAYLIST    = "playlist/{playlistId}"
    const val ALBUM       = "album/{name}/{albumArtist}"
    const val ALBUM_WITHOUT_ARTIST = "album/{name}"
    const val EDITOR = "editor/{trackId}"
    const val RINGTONE = "ringtone/{trackId}"
    const val BATCH_EDITOR = "batch-editor/{ids}"

    /**
     * Uri.encode escapes characters such as '/' so that a name stays a single path segment.
     */
    fun artist(name: String)        = "artist/${Uri.encode(name)}"
    /**
     * A null artist yields the shorter form that matches ALBUM_WITHOUT_ARTIST.
     */
    fun album(name: String, albumArtist: String?) =
        if (albumArtist == null) {
            "album/${Uri.encode(name)}"
        } else {
            "album/${Uri.encode(name)}/${Uri.encode(albumArtist)}"
        }
    fun playlist(id: Long)          = "playlist/$id"
    fun editor(trackId: Long)       = "editor/$trackId"
    fun ringtone(trackId: Long)     = "ringtone/$trackId"
    /**
     * Ids are joined with commas, so [3, 7] gives batch-editor/3,7, and an empty list throws
     * IllegalArgumentException.
     */
    fun batchEditor(ids: List<Long>): String {
        require(ids.isNotEmpty()) { "Batch editor requires at least one track id" }
        return "batch-editor/${ids.joinToString(",")}"
    }
}
