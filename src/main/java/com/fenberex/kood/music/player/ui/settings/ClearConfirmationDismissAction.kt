/*
 * Dismiss callback that hides the clear-cache confirmation by setting its shared flag to false.
 */
package com.fenberex.kood.music.player.ui.settings

import androidx.compose.runtime.MutableState

internal class ClearConfirmationDismissAction(private val showClearConfirmation: MutableState<Boolean>) : () -> Unit {
    override fun invoke() {
        showClearConfirmation.value = false
    }
}
