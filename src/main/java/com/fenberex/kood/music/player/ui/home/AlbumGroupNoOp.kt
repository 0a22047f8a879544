/*
 * Shared callback that takes an album group and ignores it.
 */
package com.fenberex.kood.music.player.ui.home

import com.fenberex.kood.music.player.data.repository.AlbumGroup

internal object AlbumGroupNoOp : (AlbumGroup) -> Unit {
    override fun invoke(it: AlbumGroup) = Unit
}
