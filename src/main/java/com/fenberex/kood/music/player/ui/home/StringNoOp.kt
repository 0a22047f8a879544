/*
 * Shared callback that takes a string and ignores it.
 */
package com.fenberex.kood.music.player.ui.home

internal object StringNoOp : (String) -> Unit {
    override fun invoke(it: String) = Unit
}
