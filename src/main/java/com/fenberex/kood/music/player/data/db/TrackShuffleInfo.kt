package com.fenberex.kood.music.player.data.db

/** Lean projection of a track's shuffle-related fields. */
data class TrackShuffleInfo(
    val trackId: Long,
    val isFavorite: Boolean,
    val skipStreak: Int,
    val lastSkippedAt: Long?,
)
