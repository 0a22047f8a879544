/*
 * Item key function that ignores its argument and always returns null.
 */
package com.fenberex.kood.music.player.ui.home

internal object SongListDefaultItemKey : (Any?) -> Any? {
    override fun invoke(index: Any?): Any? = null
}
