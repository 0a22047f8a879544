package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.db.TrackEntity

/**
 * Same no-op as PlaylistDetailPlayAllIgnored, kept as a separate singleton instance.
 */
internal object PlaylistDetailShuffleAllIgnored : (List<TrackEntity>) -> Unit {
    override fun invoke(tracks: List<TrackEntity>) {
    }
}
