/*
 * Renders one artist result row in a lazy list. It looks up the artist group by index, passes the
 * current query along, and makes a click open that group through onOpenArtist.
 */
package com.fenberex.kood.music.player.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenberex.kood.music.player.data.repository.ArtistGroup

private class SearchResultArtistItem(
    private val items: List<ArtistGroup>,
    private val query: String,
    private val onOpenArtist: (ArtistGroup) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, index: Int) {
        val group = items[index]
        ArtistResultRow(
            artist = group,
            query = query,
            onClick = SearchResultArtistClick(onOpenArtist, group),
        )
    }
}
