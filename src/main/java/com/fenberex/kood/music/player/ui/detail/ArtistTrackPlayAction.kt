/*
 * Click action for one track row that plays position albumStart + index, e.g. albumStart 5 and
 * index 2 give 7.
 */
package com.fenberex.kood.music.player.ui.detail

internal class ArtistTrackPlayAction(
    private val onPlayTrack: (Int) -> Unit,
    private val albumStart: Int,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onPlayTrack(albumStart + index)
    }
}
