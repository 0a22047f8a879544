/*
 * Shared callback that takes a single Long and ignores it.
 */
package com.fenberex.kood.music.player.ui.home

internal object LongNoOp : (Long) -> Unit {
    override fun invoke(it: Long) = Unit
}
