/*
 * Hides the clear dialog by setting the shared visibility flag it holds to false.
 */
package com.fenberex.kood.music.player.ui.queue

import androidx.compose.runtime.MutableState

internal class ClearDialogDismiss(
    private val showClearDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() = run { showClearDialog.value = false }
}
