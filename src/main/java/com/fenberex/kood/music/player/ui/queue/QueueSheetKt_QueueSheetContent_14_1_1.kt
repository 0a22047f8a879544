package com.fenberex.kood.music.player.ui.queue

import androidx.compose.runtime.MutableState

internal class QueueSheetKt_QueueSheetContent_14_1_1(
    private val playlistName: MutableState<String>,
) : (String) -> Unit {
    /**
     * Stores input as typed; the save action trims it later.
     */
    override fun invoke(it: String) = run { playlistName.value = it }
}
