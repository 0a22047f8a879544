/*
 * Default open-player callback that takes no arguments and does nothing.
 */
package com.fenberex.kood.music.player.ui.home

internal object OpenPlayerNoOp : () -> Unit {
    override fun invoke() = Unit
}
