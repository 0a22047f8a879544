/*
 * Hides the save dialog by setting its shared visibility flag to false.
 */
package com.fenberex.kood.music.player.ui.queue

import androidx.compose.runtime.MutableState

internal class SaveDialogDismiss(
    private val showSaveDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = run { showSaveDialog.value = false }
}
