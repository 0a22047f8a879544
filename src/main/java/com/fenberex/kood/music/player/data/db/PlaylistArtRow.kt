/*
 * Holds one observePlaylistArt result: a track's art hash and its position in a playlist.
 */
package com.fenberex.kood.music.player.data.db

data class PlaylistArtRow(
    val playlistId: Long,
    val artHash: String?,
    val position: Int
)
