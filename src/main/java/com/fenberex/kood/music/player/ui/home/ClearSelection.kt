/*
 * Callback that empties the shared selected-id state, which ends any multi-selection.
 */
package com.fenberex.kood.music.player.ui.home

import androidx.compose.runtime.MutableState

internal class ClearSelection(
    private val selectedIds: MutableState<Set<Long>>,
) : () -> Unit {
    override fun invoke() {
        selectedIds.value = emptySet()
    }
}
