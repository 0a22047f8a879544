/*
 * Binds one artist group to a no-argument click callback, so each row passes its own group to
 * onOpenArtist.
 */
package com.fenberex.kood.music.player.ui.search

import com.fenberex.kood.music.player.data.repository.ArtistGroup

/** 歌手结果行的点击回调，交回整组歌手。 */
internal class SearchResultArtistClick(
    private val onOpenArtist: (ArtistGroup) -> Unit,
    private val group: ArtistGroup,
) : () -> Unit {
    override fun invoke() {
        onOpenArtist(group)
    }
}
