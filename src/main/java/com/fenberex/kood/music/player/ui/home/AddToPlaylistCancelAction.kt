/*
 * Cancel handler that steps back out of create mode when creatingState is true, and otherwise
 * closes the panel through onDismiss.
 */
package com.fenberex.kood.music.player.ui.home

import androidx.compose.runtime.MutableState

/** 取消键行为：创建中则返回列表，否则关闭面板。 */
internal class AddToPlaylistCancelAction(
    private val onDismiss: () -> Unit,
    private val creatingState: MutableState<Boolean>,
    private val nameState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        if (creatingState.value) {
            creatingState.value = false
            // Clearing the name means create mode starts empty the next time it opens.
            nameState.value = ""
        } else {
            onDismiss()
        }
    }
}
