package com.fenberex.kood.music.player.ui.home

/** 取第 [i] 项的 content type。 */
class AlbumItemContentTypeAt(
    private val contentType: (Any) -> Any?,
    private val items: List<Any>,
) : (Int) -> Any? {
    /**
     * Throws IndexOutOfBoundsException when i falls outside items.
     */
    override fun invoke(i: Int): Any? = contentType(items[i])
}
