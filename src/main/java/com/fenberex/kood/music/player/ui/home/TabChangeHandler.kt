/*
 * Tab callback that updates the shared tab index and also holds the selection state, so choosing
 * tab 0 leaves the selected ids untouched.
 */
package com.fenberex.kood.music.player.ui.home

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

internal class TabChangeHandler(
    private val selectedTab: MutableIntState,
    private val selectedIds: MutableState<Set<Long>>,
) : (Int) -> Unit {
    override fun invoke(tab: Int) {
        selectedTab.intValue = tab
        // Leaving the songs tab drops any multi-selection
        if (tab != 0) selectedIds.value = emptySet()
    }
}
