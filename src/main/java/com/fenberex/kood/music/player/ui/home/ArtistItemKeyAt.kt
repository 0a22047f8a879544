/*
 * Index-to-key adapter that applies key to items[i]; i must be within the bounds of items.
 */
package com.fenberex.kood.music.player.ui.home

/** 按索引取稳定 key。 */
class ArtistItemKeyAt(
    private val key: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = key(items[i])
}
