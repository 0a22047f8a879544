package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.db.TrackEntity

/**
 * Same no-op as PlaylistDetailTracksIgnored, kept as a separate singleton instance.
 */
internal object PlaylistDetailTracksIgnoredSecond : (List<TrackEntity>) -> Unit {
    override fun invoke(tracks: List<TrackEntity>) {
    }
}
