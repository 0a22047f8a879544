/*
 * Keeps three lazy-list item lambdas, each passing a fixed label to SearchSectionHeader, so search
 * lists can reuse one per section.
 */
package com.fenberex.kood.music.player.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

object SearchSectionHeaders {
    /**
     * These vals are built once with the object and then shared by every caller.
     */
    internal val songsHeader: @Composable LazyItemScope.() -> Unit = {
        SearchSectionHeader("歌曲")
    }

    internal val albumsHeader: @Composable LazyItemScope.() -> Unit = {
        SearchSectionHeader("专辑")
    }

    internal val artistsHeader: @Composable LazyItemScope.() -> Unit = {
        SearchSectionHeader("歌手")
    }
}
