/*
 * Key function that returns null for every track and ignores its argument.
 */
package com.fenberex.kood.music.player.ui.home

import com.fenberex.kood.music.player.data.db.TrackEntity

internal object SongListNullTrackKey : (TrackEntity) -> Any? {
    override fun invoke(it: TrackEntity): Any? = null
}
