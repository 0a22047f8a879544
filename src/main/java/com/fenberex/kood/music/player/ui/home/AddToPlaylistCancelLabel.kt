/*
 * Composable label for the cancel button. It reads creatingState, so it recomposes when that state
 * flips: it shows 返回 while creating and 取消 otherwise, matching the two branches of
 * AddToPlaylistCancelAction.
 */
package com.fenberex.kood.music.player.ui.home

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

/** 取消键文字（随状态切换）。 */
internal class AddToPlaylistCancelLabel(
    private val creatingState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke(scope: RowScope) {
        Text(
            text = if (creatingState.value) {
                "返回"
            } else {
                "取消"
            },
        )
    }
}
