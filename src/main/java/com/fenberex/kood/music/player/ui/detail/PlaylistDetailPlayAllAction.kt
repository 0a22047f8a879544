/*
 * Binds a fixed track list to a play-all callback, so each call passes that same list in its
 * stored order.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.db.TrackEntity

internal class PlaylistDetailPlayAllAction(
    private val onPlayAll: (List<TrackEntity>) -> Unit,
    private val playableTracks: List<TrackEntity>,
) : () -> Unit {
    override fun invoke() {
        onPlayAll(playableTracks)
    }
}
