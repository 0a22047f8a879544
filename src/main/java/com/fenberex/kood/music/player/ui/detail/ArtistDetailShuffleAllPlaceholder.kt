/*
 * Shuffle-all callback with the (tracks, index) shape; it discards both arguments and has no
 * effect.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.db.TrackEntity

internal object ArtistDetailShuffleAllPlaceholder : (List<TrackEntity>, Int) -> Unit {
    override fun invoke(
        tracks: List<TrackEntity>,
        index: Int,
    ) {
    }
}
