/*
 * Given albums, a query and an open callback, builds a composable for index i that shows that
 * album's row with the query and opens it by name and album artist.
 */
package com.fenberex.kood.music.player.ui.search

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.fenberex.kood.music.player.data.repository.AlbumGroup

private val SearchResultListAlbumItem = { items: List<AlbumGroup>, query: String, onOpenAlbum: (String, String?) -> Unit ->
    @Composable { scope: LazyItemScope, i: Int ->
        val group = items[i]
        AlbumResultRow(group, query, { onOpenAlbum(group.name, group.albumArtist) })
    }
}
