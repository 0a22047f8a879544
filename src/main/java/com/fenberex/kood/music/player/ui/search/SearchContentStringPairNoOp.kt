/*
 * Callback that ignores a string and an optional second string; one shared object instance.
 */
package com.fenberex.kood.music.player.ui.search

internal object SearchContentStringPairNoOp : (String, String?) -> Unit {
    override fun invoke(@Suppress("UNUSED_PARAMETER") first: String, @Suppress("UNUSED_PARAMETER") second: String?) { }
}
