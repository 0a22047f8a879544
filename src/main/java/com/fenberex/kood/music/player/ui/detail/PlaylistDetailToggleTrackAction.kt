/*
 * Adds an id to the shared selection if it is absent and removes it if present; for example, {1,
 * 2} with 2 gives {1}.
 */
package com.fenberex.kood.music.player.ui.detail

import androidx.compose.runtime.MutableState

internal class PlaylistDetailToggleTrackAction(
    private val selectedIds: MutableState<Set<Long>>,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        selectedIds.value = if (id in selectedIds.value) {
            selectedIds.value - id
        } else {
            selectedIds.value + id
        }
    }
}
