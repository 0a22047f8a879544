/*
 * Confirms a clear request by first setting the dialog flag to false, then calling onClear.
 */
package com.fenberex.kood.music.player.ui.queue

import androidx.compose.runtime.MutableState

internal class ClearConfirmAction(
    private val onClear: () -> Unit,
    private val showClearDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showClearDialog.value = false
        onClear()
    }
}
