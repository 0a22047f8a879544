/*
 * Default tag-edit callback that takes a track and ignores it.
 */
package com.fenberex.kood.music.player.ui.home

import com.fenberex.kood.music.player.data.db.TrackEntity

internal object EditTagsNoOp : (TrackEntity) -> Unit {
    override fun invoke(track: TrackEntity) = Unit
}
