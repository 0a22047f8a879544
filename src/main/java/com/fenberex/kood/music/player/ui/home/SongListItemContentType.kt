/*
 * Turns a per-track content-type function into an index-based one by looking up each index in
 * items.
 */
package com.fenberex.kood.music.player.ui.home

import com.fenberex.kood.music.player.data.db.TrackEntity

internal class SongListItemContentType(
    private val contentType: (TrackEntity) -> Any?,
    private val items: List<TrackEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
