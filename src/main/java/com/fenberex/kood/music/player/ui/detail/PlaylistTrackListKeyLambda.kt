/*
 * Turns a key function that takes an index and a track into a per-index key lookup over items.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.db.TrackEntity

internal class PlaylistTrackListKeyLambda(
    private val key: (Int, TrackEntity) -> Any,
    private val items: List<TrackEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
