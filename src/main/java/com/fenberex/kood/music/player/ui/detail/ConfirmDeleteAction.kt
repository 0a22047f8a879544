/*
 * Confirms a delete by hiding the dialog first and then running the caller's delete callback, so
 * the flag is already false when the callback runs.
 */
package com.fenberex.kood.music.player.ui.detail

import androidx.compose.runtime.MutableState

private class ConfirmDeleteAction(
    private val onDelete: () -> Unit,
    private val showDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteDialog.value = false
        onDelete()
    }
}
