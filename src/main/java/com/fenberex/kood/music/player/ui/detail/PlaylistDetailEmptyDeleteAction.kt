package com.fenberex.kood.music.player.ui.detail

/**
 * Second no-op () -> Unit singleton; never equal by identity to PlaylistDetailEmptyBackAction.
 */
internal object PlaylistDetailEmptyDeleteAction : () -> Unit {
    override fun invoke() = Unit
}
