/*
 * Adapts a per-item content-type function to an index: contentType(items[i]); an out-of-range i
 * throws.
 */
package com.fenberex.kood.music.player.ui.search

private val SearchResultListItemContentType = { contentType: (Any) -> Any?, items: List<Any> ->
    { i: Int -> contentType(items[i]) }
}
