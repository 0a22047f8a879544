/*
 * Adapts a per-item key function to the index-based form a lazy grid takes.
 */
package com.fenberex.kood.music.player.ui.home

/** 取第 [i] 项的 key。 */
class AlbumItemKeyAt(
    private val key: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
