/*
 * Index callback that ignores the index it receives and does nothing.
 */
package com.fenberex.kood.music.player.ui.detail

internal object ArtistDetailNoOpIndexAction : (Int) -> Unit {
    override fun invoke(index: Int) {
    }
}
