/*
 * Callback that accepts a string and ignores it; one shared object instance.
 */
package com.fenberex.kood.music.player.ui.search

internal object SearchContentStringNoOp : (String) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") value: String) { }
}
