/*
 * Play-all callback with the (tracks, index) shape that ignores both arguments and plays nothing.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.db.TrackEntity

internal object ArtistDetailPlayAllPlaceholder : (List<TrackEntity>, Int) -> Unit {
    override fun invoke(
        tracks: List<TrackEntity>,
        index: Int,
    ) {
    }
}
