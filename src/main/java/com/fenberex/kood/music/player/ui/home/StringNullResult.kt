/*
 * Shared function that takes a string and always returns null.
 */
package com.fenberex.kood.music.player.ui.home

internal object StringNullResult : (String) -> Nothing? {
    override fun invoke(it: String): Nothing? = null
}
