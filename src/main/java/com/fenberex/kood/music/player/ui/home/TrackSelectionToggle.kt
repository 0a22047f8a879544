/*
 * Callback that flips a single track's membership in the shared selection.
 */
package com.fenberex.kood.music.player.ui.home

import androidx.compose.runtime.MutableState
import com.fenberex.kood.music.player.data.db.TrackEntity

internal class TrackSelectionToggle(
    private val selectedIds: MutableState<Set<Long>>,
) : (TrackEntity) -> Unit {
    override fun invoke(track: TrackEntity) {
        // Assigns a new set on every call; for example, {1, 2} with track 2 gives {1}, and with
        // track 3 gives {1, 2, 3}.
        selectedIds.value =
            if (track.id in selectedIds.value) {
                selectedIds.value - track.id
            } else {
                selectedIds.value + track.id
            }
    }
}
