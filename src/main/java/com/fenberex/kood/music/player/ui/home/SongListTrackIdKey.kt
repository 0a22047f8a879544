/*
 * Key function that uses each track's id as its list key.
 */
package com.fenberex.kood.music.player.ui.home

import com.fenberex.kood.music.player.data.db.TrackEntity

internal object SongListTrackIdKey : (TrackEntity) -> Any? {
    override fun invoke(it: TrackEntity): Any = it.id
}
