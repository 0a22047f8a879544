/*
 * A shared no-argument callback that does nothing when invoked.
 */
package com.fenberex.kood.music.player.ui.detail

internal object PlaylistDetailEmptyBackAction : () -> Unit {
    override fun invoke() = Unit
}
