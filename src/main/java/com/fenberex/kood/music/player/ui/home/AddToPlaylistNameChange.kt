/*
 * Stores each text-field edit in nameState, which AddToPlaylistCreateAction later trims.
 */
package com.fenberex.kood.music.player.ui.home

import androidx.compose.runtime.MutableState

/** 名称输入变更回调。 */
internal class AddToPlaylistNameChange(
    private val nameState: MutableState<String>,
) : (String) -> Unit {
    override fun invoke(it: String) {
        nameState.value = it
    }
}
