/*
 * Supplies an index callback that ignores its argument, for use as a default.
 */
package com.fenberex.kood.music.player.ui.detail

// Default no-op callback.
internal class AlbumDetailNoOpIndexAction : (Int) -> Unit {
    override fun invoke(index: Int) {}
}
