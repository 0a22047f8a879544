package com.fenberex.kood.music.player.ui.detail

// Default no-op callback.
internal class AlbumDetailContent1 : () -> Unit {
    /**
     * Takes no arguments and has no effect when invoked.
     */
    override fun invoke() {}
}
