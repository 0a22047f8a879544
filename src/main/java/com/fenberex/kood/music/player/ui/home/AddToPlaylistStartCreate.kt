/*
 * Switches the panel into create mode; AddToPlaylistCancelAction later resets creatingState and
 * clears the name.
 */
package com.fenberex.kood.music.player.ui.home

import androidx.compose.runtime.MutableState

/** 进入创建态（切换到名称输入）。 */
internal class AddToPlaylistStartCreate(
    private val creatingState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        creatingState.value = true
    }
}
