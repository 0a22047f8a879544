/*
 * Suspending action that animates listState to the index fixed at construction, so it must run in
 * a coroutine.
 */
package com.fenberex.kood.music.player.ui.home

import androidx.compose.foundation.lazy.LazyListState

internal class SongListScrollToItem(
    private val listState: LazyListState,
    private val index: Int
) {
    suspend operator fun invoke() {
        listState.animateScrollToItem(index)
    }
}
