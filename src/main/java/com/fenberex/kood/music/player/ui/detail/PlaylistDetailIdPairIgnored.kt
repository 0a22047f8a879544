/*
 * A shared callback that takes two Long values and discards both.
 */
package com.fenberex.kood.music.player.ui.detail

internal object PlaylistDetailIdPairIgnored : (Long, Long) -> Unit {
    override fun invoke(first: Long, second: Long) = Unit
}
