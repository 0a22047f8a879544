/*
 * Renders one album grid cell by index. It looks up the album in items, resolves its cover file
 * through coverFileFor and attaches an OpenAlbumAction for taps.
 */
package com.fenberex.kood.music.player.ui.home

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import com.fenberex.kood.music.player.data.repository.AlbumGroup
import java.io.File

/** 单个专辑网格条目组合。 */
class AlbumGridCell(
    private val items: List<Any>,
    private val coverFileFor: (AlbumGroup) -> File?,
    private val onOpenAlbum: (AlbumGroup) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyGridItemScope, index: Int) {
        // The index must point at an AlbumGroup, or this cast throws.
        val album = items[index] as AlbumGroup
        AlbumCard(album, coverFileFor(album), OpenAlbumAction(onOpenAlbum, album))
    }
}
