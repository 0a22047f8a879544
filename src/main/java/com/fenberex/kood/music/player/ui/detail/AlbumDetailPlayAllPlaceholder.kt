/*
 * Supplies a play-all callback that discards the track list and the start index and does nothing.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.db.TrackEntity

// Default no-op callback.
internal class AlbumDetailPlayAllPlaceholder : (List<TrackEntity>, Int) -> Unit {
    override fun invoke(tracks: List<TrackEntity>, index: Int) {}
}
