/*
 * Provides a callback that takes a track list and an index and does nothing; as an object it is
 * one shared instance.
 */
package com.fenberex.kood.music.player.ui.search

import com.fenberex.kood.music.player.data.db.TrackEntity

internal object SearchContentSongsIndexNoOp : (List<TrackEntity>, Int) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") tracks: List<TrackEntity>, @Suppress("UNUSED_PARAMETER") index: Int) { }
}
