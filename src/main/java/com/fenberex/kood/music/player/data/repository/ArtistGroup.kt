package com.fenberex.kood.music.player.data.repository

import com.fenberex.kood.music.player.data.db.TrackEntity

/** An artist with its tracks, its albums and its track count. */
data class ArtistGroup(
    val name: String,
    val tracks: List<TrackEntity>,
    val albums: List<AlbumGroup>,
    val trackCount: Int,
)
