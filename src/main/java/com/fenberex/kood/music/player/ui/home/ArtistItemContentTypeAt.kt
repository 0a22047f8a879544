/*
 * Index-to-content-type adapter that looks up items[i] and applies contentType to that item.
 */
package com.fenberex.kood.music.player.ui.home

/** 按索引取 content type。 */
class ArtistItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
