/*
 * Binds a track list to a shuffle callback; each call passes a newly shuffled copy and leaves the
 * stored list unchanged.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.db.TrackEntity

internal class PlaylistDetailShuffleAllAction(
    private val onShuffleAll: (List<TrackEntity>) -> Unit,
    private val playableTracks: List<TrackEntity>,
) : () -> Unit {
    override fun invoke() {
        onShuffleAll(playableTracks.shuffled())
    }
}
