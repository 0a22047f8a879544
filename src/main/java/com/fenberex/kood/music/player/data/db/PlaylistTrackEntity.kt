/*
 * Room join row placing a track in a playlist; the composite key stops a track appearing twice in
 * one playlist.
 */
package com.fenberex.kood.music.player.data.db

import androidx.room.Entity
import androidx.room.Index

/** 歌单内的歌曲 */
@Entity(
    tableName = "playlist_tracks",
    primaryKeys = ["playlistId", "trackId"],
    indices = [Index("trackId")],
)
data class PlaylistTrackEntity(
    val playlistId: Long,
    val trackId: Long,
    val position: Int = 0,
)
