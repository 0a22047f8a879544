/*
 * Sorts tracks for display by the chosen SongSort and keeps batch-edit selections in that
 * displayed order.
 */
package com.fenberex.kood.music.player.ui.home

import com.fenberex.kood.music.player.core.pinyin.PinyinIndex
import com.fenberex.kood.music.player.data.db.TrackEntity
import kotlin.comparisons.compareBy
import kotlin.comparisons.compareByDescending
import kotlin.comparisons.thenBy

fun sortTracks(tracks: List<TrackEntity>, sort: SongSort): List<TrackEntity> = when (sort) {
    // Ties on the pinyin sort key fall back to the lowercase title.
    SongSort.TITLE -> tracks.sortedWith(
        compareBy<TrackEntity> { PinyinIndex.sortKey(it.title) }
            .thenBy { it.title.lowercase() },
    )
    // false sorts before true, so null or blank artists go after all named ones, then by title
    // key.
    SongSort.ARTIST -> tracks.sortedWith(
        compareBy<TrackEntity> { it.artist.isNullOrBlank() }
            .thenBy { PinyinIndex.sortKey(it.artist.orEmpty()) }
            .thenBy { PinyinIndex.sortKey(it.title) },
    )
    // Same layout as ARTIST, with missing or blank albums placed last.
    SongSort.ALBUM -> tracks.sortedWith(
        compareBy<TrackEntity> { it.album.isNullOrBlank() }
            .thenBy { PinyinIndex.sortKey(it.album.orEmpty()) }
            .thenBy { PinyinIndex.sortKey(it.title) },
    )
    // Longest first, e.g. 240000 ms before 180000 ms; equal durations fall back to the title key.
    SongSort.DURATION -> tracks.sortedWith(
        compareByDescending<TrackEntity> { it.durationMs }
            .thenBy { PinyinIndex.sortKey(it.title) },
    )
    // Newest addedAt first; sortedWith is stable, so tracks tied on every key keep their input
    // order.
    SongSort.ADDED_AT -> tracks.sortedWith(
        compareByDescending<TrackEntity> { it.addedAt }
            .thenBy { PinyinIndex.sortKey(it.title) },
    )
}

/**
 * The selected ids in display order; ids no longer in [orderedIds] are dropped, so the result may
 * be empty.
 */
fun batchEditIds(orderedIds: List<Long>, selected: Set<Long>): List<Long> =
    orderedIds.filter { it in selected }
