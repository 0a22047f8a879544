/*
 * Confirm handler that reads nameState at click time and passes the latest typed name to onCreate.
 */
package com.fenberex.kood.music.player.ui.home

import androidx.compose.runtime.MutableState

/** 确认创建按钮回调（读取最新名字）。 */
internal class AddToPlaylistCreateAction(
    private val onCreate: (String) -> Unit,
    private val nameState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        // For example, "  Rock " reaches onCreate as "Rock".
        onCreate(nameState.value.trim())
    }
}
