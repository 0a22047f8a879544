package com.fenberex.kood.music.player.ui.detail

import androidx.compose.runtime.MutableState

internal class PlaylistDetailRemoveSelectedAction(
    private val onRemoveTracks: (Set<Long>) -> Unit,
    private val selectedIdsDelegate: MutableState<Set<Long>>,
    private val selectModeDelegate: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // The callback gets the set before it is cleared; reassignment leaves the passed set
        // unchanged.
        onRemoveTracks(selectedIdsDelegate.value)
        selectedIdsDelegate.value = emptySet()
        selectModeDelegate.value = false
    }
}
