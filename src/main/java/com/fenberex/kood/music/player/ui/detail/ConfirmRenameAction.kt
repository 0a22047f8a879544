/*
 * Confirms a rename by passing the edited text to the rename callback and then hiding the dialog.
 */
package com.fenberex.kood.music.player.ui.detail

import androidx.compose.runtime.MutableState

private class ConfirmRenameAction(
    private val onRename: (String) -> Unit,
    private val renameText: MutableState<String>,
    private val showRenameDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Surrounding whitespace is trimmed, so an all-blank entry reaches the callback as an
        // empty string.
        onRename(renameText.value.trim())
        showRenameDialog.value = false
    }
}
