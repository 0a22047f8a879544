package com.fenberex.kood.music.player.data.db

/**
 * Returns a copy of this (freshly scanned) entity that keeps the user-managed
 * columns of [existing]: `skipStreak`, `lastSkippedAt`, `isFavorite`, `addedAt`
 * and `lyricOffsetMs`.
 */
fun TrackEntity.withUserManagedStateFrom(existing: TrackEntity): TrackEntity =
    copy(
        skipStreak = existing.skipStreak,
        lastSkippedAt = existing.lastSkippedAt,
        isFavorite = existing.isFavorite,
        addedAt = existing.addedAt,
        lyricOffsetMs = existing.lyricOffsetMs
    )
