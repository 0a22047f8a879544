/*
 * Opens the rename dialog from the menu: it closes the menu, fills the edit text with the current
 * title and then shows the dialog.
 */
package com.fenberex.kood.music.player.ui.detail

import androidx.compose.runtime.MutableState

private class RenameMenuItemAction(
    private val title: String,
    private val menuExpanded: MutableState<Boolean>,
    private val renameText: MutableState<String>,
    private val showRenameDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        menuExpanded.value = false
        // The text is filled on every open because CancelRenameAction leaves the old text in
        // place, so a cancelled edit would otherwise show again.
        renameText.value = title
        showRenameDialog.value = true
    }
}
