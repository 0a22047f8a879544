package com.fenberex.kood.music.player.ui.detail

import androidx.compose.runtime.MutableState

internal class PlaylistDetailToggleSelectAction(
    private val selectModeDelegate: MutableState<Boolean>,
    private val selectedIdsDelegate: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        // Flip first, so the check below reads the new value; entering select mode keeps existing
        // ids.
        selectModeDelegate.value = !selectModeDelegate.value
        // Leaving select mode drops the current selection
        if (!selectModeDelegate.value) {
            selectedIdsDelegate.value = emptySet()
        }
    }
}
