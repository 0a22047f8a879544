package com.fenberex.kood.music.player.ui.home

import androidx.compose.runtime.MutableState

/**
 * Click action for one sort option; expandedState is the menu's shared open flag.
 */
internal class SortOptionMenuClick(
    private val onSetSort: (SongSort) -> Unit,
    private val option: SongSort,
    private val expandedState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // Close the sort menu before applying the chosen option
        expandedState.value = false
        onSetSort(option)
    }
}
