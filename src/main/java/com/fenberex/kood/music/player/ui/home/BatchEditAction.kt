/*
 * Click action that uses batchEditIds to compute ids from the song list and the current selection,
 * then clears the selection.
 */
package com.fenberex.kood.music.player.ui.home

import androidx.compose.runtime.MutableState
import com.fenberex.kood.music.player.data.db.TrackEntity

internal class BatchEditAction(
    private val songs: List<TrackEntity>,
    private val onBatchEdit: (List<Long>) -> Unit,
    private val selectedIds: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        val ids = batchEditIds(songs.map(TrackEntity::id), selectedIds.value)
        selectedIds.value = emptySet()
        // An empty result skips onBatchEdit, but the selection has already been cleared.
        if (ids.isNotEmpty()) {
            onBatchEdit(ids)
        }
    }
}
