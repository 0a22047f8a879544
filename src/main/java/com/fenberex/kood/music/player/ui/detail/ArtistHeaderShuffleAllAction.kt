/*
 * No-argument shuffle action: each click passes a new shuffled copy of the artist's tracks with
 * start index 0, so playback starts at a random track.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.db.TrackEntity
import com.fenberex.kood.music.player.data.repository.ArtistGroup

internal class ArtistHeaderShuffleAllAction(
    private val onShuffleAll: (List<TrackEntity>, Int) -> Unit,
    private val artist: ArtistGroup
) : () -> Unit {
    override fun invoke() {
        onShuffleAll(artist.tracks.shuffled(), 0)
    }
}
