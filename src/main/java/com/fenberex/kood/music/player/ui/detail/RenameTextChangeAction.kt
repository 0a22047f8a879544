/*
 * Stores each edit from the rename field into the shared text state, which ConfirmRenameAction
 * later trims and submits.
 */
package com.fenberex.kood.music.player.ui.detail

import androidx.compose.runtime.MutableState

private class RenameTextChangeAction(
    private val renameText: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(text: String) {
        renameText.value = text
    }
}
