/*
 * Another per-track callback that ignores the track and does nothing.
 */
package com.fenberex.kood.music.player.ui.home

import com.fenberex.kood.music.player.data.db.TrackEntity

internal object SongListTrackNoOpSecond : (TrackEntity) -> Unit {
    override fun invoke(it: TrackEntity) = Unit
}
