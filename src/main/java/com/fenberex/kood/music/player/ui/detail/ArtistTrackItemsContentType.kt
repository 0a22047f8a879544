/*
 * Content-type lookup for the artist's track list that returns null for every index; reading
 * items[index] still throws for an index outside the list.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.db.TrackEntity

class ArtistTrackItemsContentType(
    private val items: List<TrackEntity>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        items[index]
        return null
    }
}
