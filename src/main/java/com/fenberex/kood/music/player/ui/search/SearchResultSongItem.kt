/*
 * Renders one song result row by its list index. A click hands the full SearchResults and that
 * index to onPlaySong, so the handler receives more than the single track.
 */
package com.fenberex.kood.music.player.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenberex.kood.music.player.data.db.TrackEntity

private class SearchResultSongItem(
    private val items: List<TrackEntity>,
    private val query: String,
    private val onPlaySong: (SearchResults, Int) -> Unit,
    private val results: SearchResults,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        SongResultRow(
            track = items[index],
            query = query,
            onClick = SearchResultSongClick(onPlaySong, results, index),
        )
    }
}
