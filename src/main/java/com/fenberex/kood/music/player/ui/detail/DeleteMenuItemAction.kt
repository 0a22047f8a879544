/*
 * Handles the menu's delete entry by collapsing the menu and opening the delete confirmation
 * dialog, whose flag CancelDeleteAction and ConfirmDeleteAction later clear.
 */
package com.fenberex.kood.music.player.ui.detail

import androidx.compose.runtime.MutableState

private class DeleteMenuItemAction(
    private val menuExpanded: MutableState<Boolean>,
    private val showDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        showDeleteDialog.value = true
    }
}
