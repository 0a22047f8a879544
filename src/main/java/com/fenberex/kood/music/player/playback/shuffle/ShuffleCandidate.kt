package com.fenberex.kood.music.player.playback.shuffle

/**
 * Pure input for [WeightedShuffle].
 */
data class ShuffleCandidate(
    val trackId: Long,
    val isFavorite: Boolean,
    val skipStreak: Int,
    val lastSkippedAt: Long?,
)
