/*
 * Action that replaces the selection with the ids of every track in songs; duplicate ids collapse
 * into a single set entry.
 */
package com.fenberex.kood.music.player.ui.home

import androidx.compose.runtime.MutableState
import com.fenberex.kood.music.player.data.db.TrackEntity

internal class SelectAllTracks(
    private val songs: List<TrackEntity>,
    private val selectedIds: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        selectedIds.value = songs.map(TrackEntity::id).toSet()
    }
}
