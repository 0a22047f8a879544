/*
 * Shared callback that takes a list of Long values and ignores it.
 */
package com.fenberex.kood.music.player.ui.home

internal object LongListNoOp : (List<Long>) -> Unit {
    override fun invoke(it: List<Long>) = Unit
}
