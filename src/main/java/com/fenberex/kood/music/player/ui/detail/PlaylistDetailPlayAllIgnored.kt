/*
 * A shared callback that takes a track list and ignores it entirely.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.db.TrackEntity

internal object PlaylistDetailPlayAllIgnored : (List<TrackEntity>) -> Unit {
    override fun invoke(tracks: List<TrackEntity>) {
    }
}
