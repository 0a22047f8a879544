/*
 * Keys a track row by track.identityKey alone; the position is ignored, so a moved row keeps its
 * key.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.db.TrackEntity

internal class ArtistTrackKey : (Int, TrackEntity) -> Any {
    override fun invoke(
        index: Int,
        track: TrackEntity
    ) : Any{
        return track.identityKey
    }
}
