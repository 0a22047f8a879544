/*
 * No-argument play-all action: each click passes the artist's tracks in their stored order with
 * start index 0, the first track.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.repository.ArtistGroup

internal class ArtistHeaderPlayAllAction(
    private val onPlayAll: (List<TrackEntity>, Int) -> Unit,
    private val artist: ArtistGroup
) : () -> Unit {
    override fun invoke() {
        onPlayAll(artist.tracks, 0)
    }
}
