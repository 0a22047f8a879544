/*
 * Gives every track index a content type of null, though it still reads the track at that index
 * first.
 */
package com.fenberex.kood.music.player.ui.search

import com.fenberex.kood.music.player.data.db.TrackEntity

private class SearchResultContentType(
    private val items: List<TrackEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
