/*
 * Hides the rename dialog by clearing its visibility flag; the typed rename text stays in its own
 * state.
 */
package com.fenberex.kood.music.player.ui.detail

import androidx.compose.runtime.MutableState

private class CancelRenameAction(
    private val showRenameDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showRenameDialog.value = false
    }
}
