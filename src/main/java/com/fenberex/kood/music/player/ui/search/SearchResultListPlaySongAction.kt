/*
 * Returns a click lambda that calls onPlaySong with the whole results.songs list and the tapped
 * index, such as (results.songs, 2).
 */
package com.fenberex.kood.music.player.ui.search

import com.fenberex.kood.music.player.data.db.TrackEntity

private val SearchResultListPlaySongAction = { onPlaySong: (List<TrackEntity>, Int) -> Unit, results: SearchResults, index: Int ->
    { onPlaySong(results.songs, index) }
}
