/*
 * Reports null as the content type for every track row in the list.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.db.TrackEntity

internal class PlaylistTrackListContentTypeLambda(
    private val items: List<TrackEntity>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
