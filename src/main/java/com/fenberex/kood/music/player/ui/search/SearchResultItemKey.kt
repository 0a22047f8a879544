/*
 * Turns a key function that takes an index and a track into a key lookup that needs only the
 * index.
 */
package com.fenberex.kood.music.player.ui.search

import com.fenberex.kood.music.player.data.db.TrackEntity

private class SearchResultItemKey(
    private val key: (Int, TrackEntity) -> Any,
    private val items: List<TrackEntity>,
) : (Int) -> Any {
    override fun invoke(index: Int) = key(index, items[index])
}
