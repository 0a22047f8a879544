/*
 * Turns a (position, track) key function into an index-only key lookup by reading items[index]
 * first.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.db.TrackEntity

class ArtistTrackItemsKey(
    private val key: (Int, TrackEntity) -> Any,
    private val items: List<TrackEntity>
) : (Int) -> Any{
    override fun invoke(index: Int): Any {
        return key(
            index,
            items[index]
        )}
}
