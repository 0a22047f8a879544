/*
 * Uses the track id as each list item's key and ignores the item's position.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.db.TrackEntity

private object TrackKeySelector : (Int, TrackEntity) -> Any {
    /**
     * Keying by id keeps each item's identity stable when rows are reordered.
     */
    override fun invoke(index: Int, track: TrackEntity): Any = track.id
}
