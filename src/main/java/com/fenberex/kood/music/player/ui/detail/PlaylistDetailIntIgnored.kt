/*
 * A shared callback that accepts an Int index and does nothing.
 */
package com.fenberex.kood.music.player.ui.detail

internal object PlaylistDetailIntIgnored : (Int) -> Unit {
    override fun invoke(index: Int) = Unit
}
