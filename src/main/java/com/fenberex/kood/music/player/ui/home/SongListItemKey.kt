/*
 * Turns a per-track key function into an index-based one, resolving each index against items.
 */
package com.fenberex.kood.music.player.ui.home

import com.fenberex.kood.music.player.data.db.TrackEntity

internal class SongListItemKey(
    private val key: (TrackEntity) -> Any?,
    private val items: List<TrackEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = key(items[index])
}
