package com.fenberex.kood.music.player.data.repository

import com.fenberex.kood.music.player.data.db.TrackEntity

/** An album with its tracks, cover and track count. [albumArtist] may be null. */
data class AlbumGroup(
    val name: String,
    val albumArtist: String?,
    val tracks: List<TrackEntity>,
    val coverHash: String?,
    val trackCount: Int,
)
