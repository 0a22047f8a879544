/*
 * Hides the delete confirmation dialog by clearing its shared visibility flag and changes nothing
 * else.
 */
package com.fenberex.kood.music.player.ui.detail

import androidx.compose.runtime.MutableState

private class CancelDeleteAction(
    private val showDeleteDialog: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        showDeleteDialog.value = false
    }
}
