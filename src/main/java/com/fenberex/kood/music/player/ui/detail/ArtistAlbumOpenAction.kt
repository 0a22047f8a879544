/*
 * Binds onOpenAlbum to one album as a no-argument click action that calls onOpenAlbum(album).
 */
package com.fenberex.kood.music.player.ui.detail

import com.fenberex.kood.music.player.data.repository.AlbumGroup

internal class ArtistAlbumOpenAction(
    private val onOpenAlbum: (AlbumGroup) -> Unit,
    private val album: AlbumGroup
) : () -> Unit {
    override fun invoke() {
        onOpenAlbum(album)
    }
}
