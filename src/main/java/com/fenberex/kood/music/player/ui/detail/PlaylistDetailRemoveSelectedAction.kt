/*
 * Hands the selected ids to onRemoveTracks, then clears the selection and leaves select mode; the
 * callback runs first, so it gets the ids before they are reset.
 */
package com.fenberex.kood.music.player.ui.detail

import androidx.compose.runtime.MutableState

internal class PlaylistDetailRemoveSelectedAction(
    private val onRemoveTracks: (Set<Long>) -> Unit,
    private val selectedIds: MutableState<Set<Long>>,
    private val selectMode: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        onRemoveTracks(selectedIds.value)
        selectedIds.value = emptySet()
        selectMode.value = false
    }
}
