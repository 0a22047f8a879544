/*
 * Shared callback that takes an artist group and ignores it.
 */
package com.fenberex.kood.music.player.ui.home

import com.fenberex.kood.music.player.data.repository.ArtistGroup

internal object ArtistGroupNoOp : (ArtistGroup) -> Unit {
    override fun invoke(it: ArtistGroup) = Unit
}
