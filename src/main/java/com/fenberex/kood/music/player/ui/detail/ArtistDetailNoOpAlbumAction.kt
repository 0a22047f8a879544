/*
 * Album callback that ignores the album it receives and does nothing.
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.repository.AlbumGroup

internal object ArtistDetailNoOpAlbumAction : (AlbumGroup) -> Unit {
    override fun invoke(it: AlbumGroup) {
    }
}
