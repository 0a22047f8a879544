/*
 * Toggles select mode in state shared with the other detail actions.
 */
package com.fenberex.kood.music.player.ui.detail

import androidx.compose.runtime.MutableState

internal class PlaylistDetailToggleSelectAction(
    private val selectMode: MutableState<Boolean>,
    private val selectedIds: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        // The flip happens first, so the check below reads the new mode, and only a change from
        // true to false clears the ids.
        selectMode.value = !selectMode.value
        // Leaving select mode drops the current selection
        if (!selectMode.value) {
            selectedIds.value = emptySet()
        }
    }
}
