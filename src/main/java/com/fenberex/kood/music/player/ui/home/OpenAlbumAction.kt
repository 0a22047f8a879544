/*
 * Tap handler for one album card. It captures that card's AlbumGroup and hands it to onOpenAlbum
 * when invoked.
 */
package com.fenberex.kood.music.player.ui.home

import com.fenberex.kood.music.player.data.repository.AlbumGroup

/** 单个专辑卡的打开专辑回调。 */
internal class OpenAlbumAction(
    private val onOpenAlbum: (AlbumGroup) -> Unit,
    private val album: AlbumGroup,
) : () -> Unit {
    override fun invoke() {
        onOpenAlbum(album)
    }
}
