/*
 * Joins album name and album artist with a NUL character, so ("AB","C") and ("A","BC") get
 * different keys. A null artist counts as empty.
 */
package com.fenberex.kood.music.player.ui.home

import com.fenberex.kood.music.player.data.repository.AlbumGroup

/** 网格条目稳定 key：专辑名 + 专辑艺术家复合。 */
internal object AlbumItemKey : (AlbumGroup) -> String {
    override fun invoke(album: AlbumGroup): String = album.name + '\u0000' + (album.albumArtist ?: "")
}
