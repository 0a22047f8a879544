/*
 * Default open-search callback that takes no arguments and does nothing.
 */
package com.fenberex.kood.music.player.ui.home

internal object OpenSearchNoOp : () -> Unit {
    override fun invoke() = Unit
}
