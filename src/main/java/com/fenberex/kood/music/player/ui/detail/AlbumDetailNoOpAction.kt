package com.fenberex.kood.music.player.ui.detail

// Default no-op callback.
internal class AlbumDetailNoOpAction : () -> Unit {
    /**
     * Takes no arguments and has no effect when invoked.
     */
    override fun invoke() {}
}
