package com.fenberex.kood.music.player.ui.detail

import androidx.compose.runtime.MutableState

internal class PlaylistDetailToggleTrackAction(
    private val selectedIdsDelegate: MutableState<Set<Long>>,
) : (Long) -> Unit {
    override fun invoke(id: Long) {
        // Assigns a new set each toggle, so repeated toggles of one id alternate add and remove.
        selectedIdsDelegate.value = if (id in selectedIdsDelegate.value) {
            selectedIdsDelegate.value - id
        } else {
            selectedIdsDelegate.value + id
        }
    }
}
