/*
 * A no-op album callback that ignores the album it is given.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.repository.AlbumGroup

private object EmptyAlbumAction : (AlbumGroup) -> Unit {
    override fun invoke(it: AlbumGroup) = Unit
}
