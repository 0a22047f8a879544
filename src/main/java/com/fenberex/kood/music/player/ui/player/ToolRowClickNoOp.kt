/*
 * Shared stateless zero-argument callback; every invocation does nothing at all.
 */
package com.fenberex.kood.music.player.ui.player

internal object ToolRowClickNoOp : () -> Unit {
    override fun invoke() = Unit
}
