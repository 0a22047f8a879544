/*
 * Opens the save dialog: the click only sets the dialog's shared visibility flag to true.
 */
package com.fenberex.kood.music.player.ui.equalizer

import androidx.compose.runtime.MutableState

internal class SaveAsClick(
    private val showSaveDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showSaveDialog.value = true
    }
}
