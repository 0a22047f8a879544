/*
 * Tap handler for one artist card. It captures that card's ArtistGroup and hands it to
 * onOpenArtist when invoked.
 */
package com.fenberex.kood.music.player.ui.home

import com.fenberex.kood.music.player.data.repository.ArtistGroup

/** 单个歌手卡的打开歌手页回调。 */
internal class OpenArtistAction(
    private val onOpenArtist: (ArtistGroup) -> Unit,
    private val artist: ArtistGroup,
) : () -> Unit {
    override fun invoke() {
        onOpenArtist(artist)
    }
}
