package com.fenberex.kood.music.player.ui.detail

/**
 * Second no-op () -> Unit singleton; never equal by identity to PlaylistDetailEmptyAction.
 */
internal object PlaylistDetailEmptyActionSecond : () -> Unit {
    override fun invoke() = Unit
}
