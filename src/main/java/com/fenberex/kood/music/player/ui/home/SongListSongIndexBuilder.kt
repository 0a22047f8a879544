/*
 * Suspending action that builds a SongIndex from the track list captured at construction.
 */
package com.fenberex.kood.music.player.ui.home

import com.fenberex.kood.music.player.data.db.TrackEntity

internal class SongListSongIndexBuilder(private val tracks: List<TrackEntity>) {
    suspend operator fun invoke(): SongIndex = buildSongIndex(tracks)
}
